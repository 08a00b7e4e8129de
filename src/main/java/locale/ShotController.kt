/*
 * Runs the screenshot workflow. A list dialog picks a shot id; applyShot then sets a fake time,
 * the moment, the location name and canned weather JSON from a ShotConfig, and applyLoadedShot
 * sets wide-screen mode and reloads the locale and the shot's landscape in parallel through
 * runShotTasks. In the batch process, startShot runs the same tasks for the locale at shotIndex,
 * and takeScreenshot builds a file path from the locale number, device kind and shot id.
 * saveScreenshot then writes the image, and advanceShot moves to the next locale until every
 * locale is done. The fields shotId, shotIndex, busy and isWorking carry state between these
 * steps, and work moves between the main thread and the render thread through post and
 * invokeLater.
 */
package locale

import app.AppComponents
import geometry.DebugFlags
import app.platform.DeviceInfo
import app.math.Vector2
import app.i18n.Translator
import rs.core.json.JsonDiskLoadTask
import rs.core.event.EventListener
import rs.core.file.AppDirectories
import rs.core.file.FileEntry
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ListItem
import rs.lib.mp.ui.ProgressDialog
import rs.lib.mp.ui.ShotListDialog
import app.window.LandscapeWindow
import screen.UiManager.ToastLength
import server.ServerConfig
import app.time.TimeUtils
import yo.lib.mp.model.debug.DebugWeatherUtil

class ShotController(private val window: LandscapeWindow) {
    /**
     * Settings for one shot: weather asset names, local wall-clock times, the wide-screen choice
     * per device kind, a landscape id and an optional location name. A localTime of 0 means the
     * moment follows the fake now instead.
     */
    private class ShotConfig {
        var currentWeatherId: String? = null
        var forecastWeatherId: String? = null
        /**
         * Local wall-clock time of the shot; applyShot subtracts the time-zone offset before
         * passing it to TimeUtils.setFakeNow.
         */
        var time: Long = 0L
        var referenceTime: Long = 0L
        var localTime: Long = 0L
        var localEndTime: Long = 0L
        var wideOnPhone: Boolean = false
        var wideOnTablet: Boolean = false
        var landscapeId: String? = null
        var locationName: String? = null
    }


    /**
     * True while the batch process steps through all locales; advanceShot starts the next shot
     * only while this is set.
     */
    private var isWorking: Boolean = false
    /**
     * Path relative to the app root directory for the next image; setScreenshotPath sets it just
     * before saveScreenshot reads it.
     */
    private var screenshotPath: String? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * These three flags record which shot side effects are active, so clearShotState undoes only
     * those.
     */
    private var isTimeLockedWas = false
    private var isHighlighted = false
    private var isOverlaySet = false

    /**
     * Built on first access, so the DebugFlags.isNewYear value at that moment decides shots 1 and
     * 2; applyShot builds its own fresh map instead of using this one.
     */
    private val shotMap: Map<String, ShotConfig> by lazy { createShotMap() }

    /**
     * Play state of the time controller when the shot list opened; the close handler restores it
     * and togglePlay flips it.
     */
    private var wasPlay = false
    private var shotListDialog: ShotListDialog? = null
    /**
     * Id of the selected shot, a key of the shot map; while it is empty, runShotTasks loads the
     * locale but leaves the location name alone.
     */
    private var shotId: String = ""

    /**
     * Makes sure the requested landscape is shown, then loads the shot and calls onLoad. If the id
     * matches the current landscape, if the id is null, or if no request task comes back, it goes
     * straight to waitForLandscape with the landscape already on stage.
     */
    private fun loadShotAndRun(landscapeId1: String?, onLoad: () -> Unit) {
        val landscape = window.getGlView().getStage().getLandscape()
        if (landscapeId1 == landscape.getInfo().id) {
            waitForLandscape(onLoad)
            return
        }

        if (landscapeId1 != null) {
            var landscapeId: String = landscapeId1
            if ("photo_lansdcape" == landscapeId1) {
                // the photo landscape is requested in the size that the current locale asks for
                val locales = WeatherLocales.getLocales()
                // Falls back to size 640 when this locale has no size entry for shotId, which
                // gives a URL ending in /l/640.
                val locale = locales[shotIndex]
                var size = locale.landscapeSizes[shotId]
                if (size == null) {
                    size = "640"
                }
                landscapeId = "http://landscape." + ServerConfig.getDomain() + "/l/" + size
            }
            // A null task means nothing new is being requested, so control falls through to
            // waitForLandscape below.
            val task = window.requestLandscape(landscapeId, true)
            if (task != null) {
                task.onFinishSignal.add(object: EventListener<TaskEvent> {
                    override fun onEvent(value: TaskEvent) {
                        // When the request task finishes, the loader may still be busy; in that
                        // case the continuation waits for the loader's onFinish through
                        // ContinueShotListener, otherwise it goes on at once.
                        val loader = window.getGlView().getLandscapeLoader()
                        if (loader.isLoading()) {
                            val listener = ContinueShotListener(this@ShotController, onLoad)
                            loader.onFinish.add(listener)
                        }
                        else {
                            waitForLandscape(onLoad)
                        }
                    }
                })
                // Returning here ensures that waitForLandscape runs only from the finish handler
                // and not a second time below.
                return
            }
        }
        waitForLandscape(onLoad)
    }

    /**
     * Finishes only when both the locale and the landscape are ready. The two run in parallel, one
     * posted to the main thread and one through loadShotAndRun. shot is null if shotId is
     * not a key of shotMap.
     */
    private fun runShotTasks(currentIndex: Int, onFinish: ()->Unit) {
        // The model location is captured now but changed later inside the main-thread callback.
        val p = window.getModelController().getModel().location
        val shot = shotMap[shotId]
        // Both NoOpTasks are markers that do no work of their own; the locale callback and the
        // landscape callback finish them by calling done().
        val localeTask = NoOpTask().apply { setName("locale") }
        val landscapeTask = NoOpTask().apply { setName("landscape") }
        CompositeTask().apply {
            setName("asyncShot")
            add(localeTask)
            add(landscapeTask)
            onFinishCallbackFun = { onFinish() }
            start()
        }

        val v = this
        AppComponents.getMainThread().post {

            // prepare earlier requested locale to be ready for screenshot
            val locales = WeatherLocales.getLocales()
            val locale = locales[currentIndex]

            WeatherLocales.loadLocale(locale) {
                // With no shot selected, the locale is loaded but the location keeps its name.
                if (v.shotId != "") {
                    var accId: String = v.shotId
                    if (accId == "2") {
                        // shot 2 uses the location names of shot 1
                        accId = "1"
                    }
                    // Throws if the location has no info.
                    val location = checkNotNull(p.getInfo())
                    // A city name from the locale takes priority, then the shot's fixed
                    // locationName; if neither exists the custom name is cleared. For example,
                    // shot 6 in a locale with no name for 6 becomes Prague.
                    var name: String? = locale.getCityNames()[accId]
                    if (name == null) {
                        name = shot?.locationName
                    }
                    if (name != null) {
                        location.setName(name)
                    }
                    else{
                        location.clearCustomName()
                    }
                    location.apply()
                    // The weather controller is invalidated and applied only after
                    // location.apply(), the same order that applyShot uses.
                    val weatherRequest = p.getWeatherController()
                    weatherRequest.invalidateAll()
                    weatherRequest.apply()
                }
                // done() is called only inside the loadLocale callback, so the composite task
                // waits until the locale has loaded.
                localeTask.done()
            }
        }

        // load the shot landscape
        loadShotAndRun(shot?.landscapeId) { landscapeTask.done() }
    }

    /**
     * Each undo step runs only when its flag is set and clears that flag. It is called before a
     * new shot is applied and when the landscape context is reset.
     */
    private fun clearShotState() {
        if (isTimeLockedWas) {
            restoreTimeLocked()
        }
        if (isHighlighted) {
            clearHighlight()
        }
        if (isOverlaySet) {
            clearOverlay()
        }
    }

    /**
     * Builds a new map from shot id to ShotConfig on every call. Shots 1 and 2 depend on
     * DebugFlags.isNewYear, and the other ids are the same either way. Every shot id offered in
     * showShotList has an entry here.
     */
    private fun createShotMap(): MutableMap<String, ShotConfig> {
        val result = mutableMapOf<String, ShotConfig>()

        if (DebugFlags.isNewYear) {
            val b = ShotConfig()
            b.currentWeatherId = "currentWinter"
            b.forecastWeatherId = "forecastWinter"
            b.time = TimeUtils.createTime(2017, 1, 11, 10, 30, 0)
            b.localTime = TimeUtils.createTime(2017, 1, 11, 18, 30, 0)
            b.wideOnTablet = true
            b.landscapeId = "com.yowindow.village"
            result["1"] = b

            val b2 = ShotConfig()
            b2.currentWeatherId = "currentWinter"
            b2.forecastWeatherId = "forecastWinter"
            b2.time = TimeUtils.createTime(2017, 1, 11, 10, 30, 0)
            b2.wideOnTablet = false
            b2.landscapeId = "com.yowindow.village"
            result["2"] = b2

        }
        else {
            val b = ShotConfig()
            b.currentWeatherId = "currentSummerDay"
            b.forecastWeatherId = "forecastSummer"
            b.time = TimeUtils.createTime(2015, 6, 10, 6, 20, 0)
            b.referenceTime = TimeUtils.createTime(2015, 1, 10, 9, 30, 0)
            b.wideOnTablet = true
            b.wideOnPhone = true
            b.landscapeId = "com.yowindow.village"
            result["1"] = b

            val b2 = ShotConfig()
            b2.currentWeatherId = "currentSummerDay"
            b2.forecastWeatherId = "forecastSummer"
            b2.time = TimeUtils.createTime(2015, 6, 10, 6, 20, 0)
            b2.referenceTime = TimeUtils.createTime(2015, 6, 10, 9, 30, 0)
            b2.localTime = TimeUtils.createTime(2015, 6, 10, 20, 0, 0)
            b2.localEndTime = TimeUtils.createTime(2015, 6, 10, 21, 0, 0)
            b2.wideOnPhone = true
            b2.wideOnTablet = false
            b2.landscapeId = "com.yowindow.village"
            result["2"] = b2
        }

        // Airport is the only shot for which loadLandscape also sets the camera focus overlay.
        result["airport"] = ShotConfig().apply {
            currentWeatherId = "currentSummerNight"
            forecastWeatherId = "forecastSummer"
            time = TimeUtils.createTime(2015, 6, 2, 0, 35, 0)
            wideOnTablet = false
            landscapeId = "com.yowindow.airport"
            locationName = "New York"
        }

        val b4 = ShotConfig()
        b4.wideOnTablet = true
        b4.landscapeId = "com.yowindow.seaside"
        b4.locationName = "Bali"
        b4.currentWeatherId = "currentSummerDay"
        b4.forecastWeatherId = "forecastSummer"
        b4.time = TimeUtils.createTime(2015, 5, 10, 9, 15, 0)
        b4.localTime = TimeUtils.createTime(2015, 5, 11, 18, 54, 0)
        result["seaside"] = b4

        val b5 = ShotConfig()
        b5.currentWeatherId = "currentWinter"
        b5.forecastWeatherId = "forecastWinter"
        b5.time = TimeUtils.createTime(2015, 12, 25, 11, 12, 0)
        b5.wideOnTablet = true
        b5.landscapeId = "com.yowindow.oriental"
        b5.locationName = "Tokyo"
        result["5"] = b5

        val b6 = ShotConfig()
        b6.currentWeatherId = "currentThunderstorm"
        b6.forecastWeatherId = "forecastThunderstorm"
        b6.time = TimeUtils.createTime(2014, 7, 22, 14, 5, 0)
        b6.referenceTime = TimeUtils.createTime(2014, 2, 10, 8, 30, 0)
        b6.wideOnPhone = true
        b6.wideOnTablet = true
        b6.landscapeId = "com.yowindow.town"
        b6.locationName = "Prague"
        result.put("6", b6)

        val b7 = ShotConfig()
        b7.currentWeatherId = "currentWinter"
        b7.forecastWeatherId = "forecastWinter"
        b7.time = TimeUtils.createTime(2015, 1, 1, 11, 12, 0)
        b7.landscapeId = "com.yowindow.americana"
        b7.wideOnPhone = true
        b7.wideOnTablet = true
        b7.locationName = "Mansfield"
        result.put("americana", b7)

        val b8 = ShotConfig()
        b8.currentWeatherId = "currentAutumnDay"
        b8.forecastWeatherId = "forecastAutumn"
        b8.time = TimeUtils.createTime(2015, 10, 10, 17, 15, 0)
        b8.landscapeId = "com.yowindow.valley"
        b8.wideOnPhone = false
        b8.wideOnTablet = true
        b8.locationName = "Innsbruck"
        result.put("8", b8)

        val b9 = ShotConfig()
        b9.currentWeatherId = "currentFair"
        b9.forecastWeatherId = "forecastThunderstorm"
        b9.time = TimeUtils.createTime(2015, 10, 10, 16, 30, 0)
        // loadShotAndRun turns photo_lansdcape into a server URL with a size that depends on the
        // locale.
        b9.landscapeId = "photo_lansdcape"
        b9.wideOnPhone = false
        b9.wideOnTablet = true
        b9.locationName = "New York"
        result.put("9", b9)

        val b10 = ShotConfig()
        b10.currentWeatherId = "currentSummerDay"
        b10.forecastWeatherId = "forecastSummer"
        b10.time = TimeUtils.createTime(2015, 5, 10, 9, 15, 0)
        b10.localTime = TimeUtils.createTime(2015, 5, 12, 15, 0, 0)
        b10.landscapeId = "com.yowindow.station"
        b10.wideOnPhone = false
        b10.wideOnTablet = false
        b10.locationName = "Budapest"
        result.put("10", b10)

        val b10b = ShotConfig()
        b10b.currentWeatherId = "currentThunderstorm"
        b10b.forecastWeatherId = "forecastThunderstorm"
        b10b.locationName = "Atlantic ocean"
        b10b.time = TimeUtils.createTime(2021, 7, 22, 14, 5, 0)
        b10b.localTime = TimeUtils.createTime(2021, 7, 23, 6, 4, 0)
        b10b.referenceTime = TimeUtils.createTime(2021, 2, 10, 8, 30, 0)
        b10b.wideOnTablet = true
        b10b.landscapeId = "com.yowindow.ocean"
        // Ids need not be numeric; takeScreenshot puts an underscore before non-numeric ids in
        // file names.
        result.put("ocean_sunrise", b10b)

        val b11 = ShotConfig()
        b11.currentWeatherId = "currentAutumnDay"
        b11.forecastWeatherId = "forecastAutumn"
        b11.time = TimeUtils.createTime(2017, 10, 11, 10, 30, 0)
        b11.localTime = TimeUtils.createTime(2017, 10, 14, 14, 15, 0)
        b11.wideOnTablet = true
        b11.landscapeId = "com.yowindow.village"
        result.put("11", b11)


        val b12 = ShotConfig()
        b12.currentWeatherId = "currentWinter"
        b12.forecastWeatherId = "forecastWinter"
        b12.time = TimeUtils.createTime(2017, 1, 11, 18, 30, 0)
        b12.localTime = TimeUtils.createTime(2017, 1, 13, 19, 0, 0)
        b12.wideOnTablet = false
        b12.landscapeId = "com.yowindow.village"
        result.put("12", b12)

        val b13 = ShotConfig()
        b13.currentWeatherId = "currentWinter"
        b13.forecastWeatherId = "forecastWinter"
        b13.time = TimeUtils.createTime(2017, 1, 11, 18, 30, 0)
        b13.localTime = TimeUtils.createTime(2017, 1, 13, 20, 27, 0)
        b13.wideOnTablet = false
        b13.landscapeId = "com.yowindow.town"
        b13.locationName = "Prague"
        result.put("13", b13)

        val b14 = ShotConfig()
        b14.currentWeatherId = "currentSummerDay"
        b14.forecastWeatherId = "forecastSummer"
        b14.time = TimeUtils.createTime(2015, 7, 10, 6, 20, 0)
        b14.referenceTime = TimeUtils.createTime(2015, 1, 10, 9, 30, 0)
        b14.wideOnTablet = true
        b14.wideOnPhone = true
        b14.landscapeId = "com.yowindow.village2"
        result["village_summer"] = b14

        val b15 = ShotConfig()
        b15.currentWeatherId = "currentThunderstorm"
        b15.forecastWeatherId = "forecastSummer"
        b15.time = TimeUtils.createTime(2015, 7, 10, 12, 20, 0)
        b15.wideOnPhone = false
        b15.landscapeId = "com.yowindow.village2"
        result["village_disaster"] = b15

        return result
    }

    /**
     * Cancels running animations, then loads the shot at once if the landscape is idle, or defers
     * that until the landscape's onLoadFinish through LandscapeReadyListener. It is internal so
     * the listener classes can call it.
     */
    internal fun waitForLandscape(onLoad: () -> Unit) {
        val stage = window.getGlView().getStage()
        val landscape = stage.getLandscape()
        stage.getContext().getAnimator().cancel()
        if (landscape.isLoading()) {
            val listener = LandscapeReadyListener(landscape, this, onLoad)
            landscape.onLoadFinish.add(listener)
            return
        }
        loadLandscape(onLoad)
    }

    /**
     * Asks the current landscape to load the shot for shotId. When loading is done, the airport
     * shot gets the overlay before onLoad runs, and onLoad may be null.
     */
    internal fun loadLandscape(onLoad: (() -> Unit)?) {
        val v = this
        window.getGlView().getStage().getLandscape().loadShot("" + v.shotId) {
            // the airport shot gets a camera focus point
            if (v.shotId == "airport") {
                v.showOverlay()
            }
            onLoad?.invoke()
        }
    }

    /**
     * Takes one screenshot for the locale at shotIndex. A call made while busy only shows a toast,
     * and advanceShot clears busy once the image is saved.
     */
    fun startShot() {
        if (busy) {
            AppComponents.getMainThread().post {
                window.getUiManager().showToast("take skipped because screenshot is being taken", ToastLength.SHORT)
            }
            return
        }
        busy = true
        // takeScreenshot runs only after both the locale and the landscape are ready.
        runShotTasks(shotIndex) { takeScreenshot() }
    }

    /**
     * Builds the path store_shots/<locale num>/<prefix><id><suffix>.png. The prefix is t on a
     * tablet and p otherwise, tv overrides both, and the suffix is _ny when isNewYear is set. For
     * example, a phone with locale num 3 and shot airport gives store_shots/3/p_airport.png, while
     * a tablet with shot 6 gives store_shots/3/t6.png.
     */
    private fun takeScreenshot() {
        val locales = WeatherLocales.getLocales()
        val locale = locales[shotIndex]
        var storePath = "store_shots"
        storePath = storePath + "/" + locale.num
        val prefs = DeviceInfo
        var prefix = if (prefs.isTablet()) "t" else "p"
        if (prefs.isTv()) {
            prefix = "tv"
        }
        var city = ""
        if (DebugFlags.isNewYear) {
            city = "_ny"
        }
        var part2 = shotId
        if (part2.toIntOrNull() == null) {
            part2 = "_" + part2
        }
        storePath = storePath + "/" + prefix + part2 + city + ".png"

        // Saving is handed to the main thread, which calls saveScreenshot through
        // setScreenshotPath.
        AppComponents.getMainThread().invokeLater {
            setScreenshotPath(storePath)
        }

    }

    /**
     * Restores, on the render thread, the play state that showShotList saved.
     */
    private fun onShotListClosed(v: ShotController, dialog: ShotListDialog) {
        v.window.getRenderThread().invokeLater {
            v.window.getGlView().getStage().getContext().getTimeController().setPlay(v.wasPlay)
        }
    }

    /**
     * An item id is either a shot id or a command name, and dispatchCommand handles both kinds.
     */
    private fun onShotItemSelected(v: ShotController, selectedItem: ListItem) {
        v.dispatchCommand(selectedItem.id)
    }

    /**
     * Pauses time on the render thread while the list is open, saving the earlier state in
     * wasPlay, then shows a dialog listing shot ids and commands.
     */
    fun showShotList() {
        val v = this
        window.getRenderThread().post {
            val controller = window.getGlView().getStage().getContext().getTimeController()
            wasPlay = controller.isPlay()
            if (wasPlay) {
                controller.setPlay(false)
            }
        }
        var dialog = shotListDialog
        if(dialog == null) {
            val items = ArrayList<ListItem>()

            items.add(ListItem("Village, summer", "village_summer"))

            if(DebugFlags.isNewYear) {
                items.add(ListItem("New Year, night", "1"))
                items.add(ListItem("New Year, day", "2"))

            }
            else {
                items.add(ListItem("Classic, Current, Summer, day", "1"))
                items.add(ListItem("Classic, Summer, night", "2"))
            }

            items.add(ListItem("Ocean, sunrise", "ocean_sunrise"))

            items.add(ListItem("Classic, Autumn, rain", "11"))
            items.add(ListItem("Classic, New Year, night", "12"))
            items.add(ListItem("Town, New Year night", "13"))


            items.add(ListItem("Airport, Summer, night", "airport"))
            items.add(ListItem("Seaside, nice weather", "seaside"))
            items.add(ListItem("Oriental, Winter", "5"))
            items.add(ListItem("Town, Rain", "6"))
            items.add(ListItem("Americana, Winter", "americana"))
            items.add(ListItem("Valley, Autumn", "8"))
            items.add(ListItem("Photo, fair", "9"))
            items.add(ListItem("Station", "10"))
            // These three ids are commands rather than shots; dispatchCommand runs them on the
            // render thread.
            items.add(ListItem("Reset landscape context", "resetLandscapeContext"))
            items.add(ListItem("Play/Pause", "pause"))
            items.add(ListItem("Start shots process", "shotsProcess"))

            dialog = window.getUiManager().createListDialog(items)
            dialog.setOnClose {
                onShotListClosed(v, it)
            }
            dialog.setOnSelect {
                onShotItemSelected(v, it)
            }
        }
        dialog.show()
    }

    /**
     * Reverses what applyShot set up. It undoes shot effects, calls setFakeNow(0L), moves the
     * moment to now, drops the debug weather JSON and the custom location name, and then applies
     * and invalidates the model.
     */
    private fun resetLandscapeContext() {
        clearShotState()
        TimeUtils.setFakeNow(0L)

        val model = window.getModelController().getModel()
        val context = model.location
        model.moment.setToNow()
        model.moment.apply()
        context.weather.current.setDebugJson(null)
        context.weather.forecast.setDebugJson(null)
        context.requireInfo().clearCustomName()

        model.apply()
        model.invalidate()
    }

    /**
     * Removes the camera focus point that showOverlay set.
     */
    private fun clearOverlay() {
        isOverlaySet = false
        val landscape = window.getGlView().getStage().getLandscape()
        val camera = landscape.getView().getCamera()
        camera.focus = null
    }

    fun clearHighlight() {
        isHighlighted = false
        val landscape = window.getGlView().getStage().getLandscape()
        val camera = landscape.getView().getCamera()
        camera.focus = null

    }

    /**
     * Sets the camera focus at 58% of the width and 200 dp less than the camera height. For
     * example, width 1000, height 800 and dp scale 2 give (580, 400); invalidate and apply then
     * push the change to the camera.
     */
    fun showOverlay() {
        isOverlaySet = true
        val landscape = window.getGlView().getStage().getLandscape()
        val camera = landscape.getView().getCamera()
        camera.focus = Vector2(camera.getWidth() * 0.58f, camera.getHeight() - 200 * landscape.getView().getDpScale())
        camera.invalidate()
        camera.apply()
    }


    /**
     * A shot id switches the shot immediately. The when block runs command names on the render
     * thread, and shot ids pass through it without effect.
     */
    private fun dispatchCommand(s: String) {
        val value = shotMap[s]
        if (value != null) {
            switchShot(s)
        }
        val v = this
        window.getRenderThread().post {
            when (s) {
                "resetLandscapeContext" -> v.resetLandscapeContext()
                "pause" -> v.togglePlay()
                "shotsProcess" -> {
                    v.activateShotsProcess()
                }
            }
        }
    }

    /**
     * Starts the batch from the first locale; advanceShot keeps calling startShot until every
     * locale has had its shot.
     */
    fun activateShotsProcess() {
        isWorking = true
        shotIndex = 0
        startShot()
    }
    /**
     * Flips wasPlay and applies it, so the state restored when the list closes is the toggled one.
     */
    private fun togglePlay() {
        wasPlay = !wasPlay
        window.getGlView().getStage().getContext().getTimeController().setPlay(wasPlay)
    }

    /**
     * Selects a fixed location id, then applies the shot on the render thread.
     */
    fun switchShot(id: String) {
        window.getModelController().getModel().location.selectLocation("2640729")
        window.getRenderThread().post { applyShot(id) }
    }

    /**
     * Sets shotId first so that the rest of the chain reads it, clears earlier effects, converts
     * the shot's local times to model time, names the location on the main thread and loads both
     * weather JSON files. An unknown id shows a toast and stops, with shotId still set to that id.
     */
    fun applyShot(id: String) {
        val map = createShotMap()
        shotId = id
        clearShotState()
        val shot = map[id]
        if (shot == null) {
            window.getUiManager().showToast("Shot not found, id=$id", ToastLength.SHORT)
            return
        }
        val model = window.getModelController().getModel()
        val context = model.location
        val timeZone = model.moment.getTimeZone()
        val time = shot.time
        // timeZone is in hours, so it is multiplied by 3600000 here and below.
        var momentTime = (time - 3600000L * timeZone).toLong()
        // For example, with timeZone 2 a shot time of 10:00 becomes a fake now 7200000 ms earlier,
        // that is 08:00.
        TimeUtils.setFakeNow(momentTime)
        val localTime = shot.localTime
        // A localTime of 0 means unset, so the moment then follows the fake now.
        if (localTime != 0L) {
            momentTime = (localTime - 3600000L * timeZone).toLong()
            model.moment.setLocalTime(momentTime)
        } else {
            model.moment.setToNow()
        }

        // The location is renamed only when the shot has a name; unlike runShotTasks, an existing
        // custom name is not cleared here.
        AppComponents.getMainThread().post {
            val location = checkNotNull(context.getInfo())
            val name = shot.locationName
            if (name != null) {
                location.setName(name)
            }
            val weatherRequest = context.getWeatherController()
            weatherRequest.invalidateAll()
            weatherRequest.apply()
        }

        // momentTime is read again from getNow() after setFakeNow. Current weather is shifted to
        // that time, while the forecast is shifted by timeZone.
        momentTime = TimeUtils.getNow()
        val group = CompositeTask()
        val currentTask = JsonDiskLoadTask("assets://weather/" + shot.currentWeatherId + ".js")
        // Each finish callback throws through checkNotNull if its JSON failed to load.
        currentTask.onFinishCallbackFun = {
            val task = it.task as JsonDiskLoadTask
            val json = checkNotNull(task.getJson())
            val adjusted = DebugWeatherUtil.adjustCurrentDomStartTime(json, momentTime)
            context.weather.current.setDebugJson(adjusted)
        }
        group.add(currentTask)
        val forecastTask = JsonDiskLoadTask("assets://weather/" + shot.forecastWeatherId + ".js")
        forecastTask.onFinishCallbackFun = {
            val task = it.task as JsonDiskLoadTask
            val json = checkNotNull(task.getJson())
            val adjusted = DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone)
            context.weather.forecast.setDebugJson(adjusted)
        }
        group.add(forecastTask)
        // applyLoadedShot runs only after both JSON tasks finish, so the debug weather is in place
        // before the model is applied.
        group.onFinishCallbackFun = { applyLoadedShot() }
        group.start()
    }

    /**
     * Applies and invalidates the model and the moment, and locks time for shot 2 except on a TV.
     * It then picks wide-screen mode and reloads the locale and landscape without taking a
     * screenshot. Wide screen is always on for a TV; otherwise it comes from wideOnTablet or
     * wideOnPhone.
     */
    private fun applyLoadedShot() {
        val stage = window.getGlView().getStage()
        val model = window.getModelController().getModel()
        model.apply()
        model.moment.apply()
        model.invalidate()
        model.moment.invalidate()
        if (shotId == "2" && !DeviceInfo.isTv()) {
            lockTime()
        }
        val options = stage.getSettings().getViewOptions()
        val shot = shotMap.getValue(shotId)
        val prefs = DeviceInfo
        options.setWideScreen(if (prefs.isTv()) true else if (prefs.isTablet()) shot.wideOnTablet else shot.wideOnPhone)
        runShotTasks(shotIndex) {}
    }

    /**
     * Set by startShot and cleared by advanceShot; it keeps a second screenshot from starting
     * while one is in progress.
     */
    private var busy = false

    /**
     * Index into WeatherLocales.getLocales() that selects the locale for runShotTasks and
     * takeScreenshot; it returns to 0 after the last locale.
     */
    private var shotIndex = 0

    fun setScreenshotPath(path: String) {
        screenshotPath = path
        saveScreenshot()
    }

    /**
     * Shows progress, creates the parent directory of rootDir/screenshotPath and takes the
     * screenshot into that file. For example, root R and store_shots/3/p1.png create the directory
     * R/store_shots/3.
     */
    private fun saveScreenshot() {
        showProgress()
        val rootDir = AppDirectories.getRootPath()
        val fullPath = rootDir + "/" + screenshotPath
        val index = fullPath.lastIndexOf("/")
        if (index == -1) {
            throw RuntimeException("Unexpected path, \"/\" missing")
        }
        val dirPath = fullPath.substring(0, index)
        FileEntry(dirPath).mkdirs()

        val v = this
        val task = window.getUiManager().takeScreenshot(fullPath, 0)
        // progressDialog was set by showProgress at the start of this method; when the task
        // finishes the dialog is closed first and then the batch advances.
        task.onFinishCallbackFun = {
            checkNotNull(v.progressDialog).close()
            v.advanceShot()
        }
        task.start()
    }

    private fun showProgress() {
        val dialog = window.getUiManager().createProgressDialog()
        progressDialog = dialog
        dialog.setTitle("Taking screenshot")
        dialog.setMessage(Translator.translate("Please wait..."))
        dialog.show()
    }

    /**
     * Enables and starts the time-swipe tutorial, and records this so that clearShotState can undo
     * it.
     */
    private fun lockTime() {
        isTimeLockedWas = true
        val tutorial = window.getTimeSwipeTutorial()
        tutorial.setEnabled(true)
        tutorial.start()
    }

    private fun restoreTimeLocked() {
        isTimeLockedWas = false
        val tutorial = window.getTimeSwipeTutorial()
        tutorial.setEnabled(false)
        tutorial.stop()
    }

    /**
     * Releases busy and moves to the next locale, starting its shot while isWorking is set. For
     * example, with 3 locales, indexes 0, 1 and 2 are shot, then the index returns to 0 and
     * isWorking is cleared.
     */
    private fun advanceShot() {
        busy = false
        shotIndex++
        // all locales are done
        if (shotIndex == WeatherLocales.getLocales().size) {
            shotIndex = 0
            isWorking = false
            return
        }
        if (isWorking) {
            startShot()
        }
    }

}
