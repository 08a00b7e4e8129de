/*
 * Drives a window's launch as a composite task. doInit arms a launch-stuck timer and waits for the
 * model load, then picks the location to show from restored state, the selected location, a
 * location lookup or geolocation. initLandscapeStage builds the GL stage and adds glPreloadTask,
 * which holds the UI atlas load and a location-selection gate. Location resolution and stage setup
 * may finish in either order; locationLoadStarted and isGlReady let whichever comes second reach
 * onLocationKnown, which resolves location info and loads the landscape into glPreloadTask.
 * doFinish then hands control to window.afterPreload.
 */
package app.window

import app.landscape.download.Landscape
import app.landscape.download.LandscapeFactory
import app.landscape.download.LandscapeTask
import app.reporting.Analytics
import app.reporting.Crashlytics
import yo.lib.mp.gl.landscape.context.AppContext
import device.ApplicationInfo
import display.CopyrightBar
import dpi.DpiSettingsFactory
import geometry.DebugFlags
import geometry.Platform
import geometry.PlatformRunnable
import landscape.ui.AtlasLoadListener
import landscape.ui.UiAtlasTask
import pro.ProInit
import rs.core.event.EventListener
import rs.core.info
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask as TaskWrapper
import rs.lib.mp.pixi.DisplayDensity
import rs.lib.mp.pixi.WeatherNotice
import screen.WaitScreenController
import timer.RsTimer
import app.time.TimeUtils
import util.PathUtils
import app.location.GeoLocationRequestTask
import app.location.LocationInfo
import app.location.LocationInfoLoadTask
import app.location.LocationSpec
import app.location.LocationInfoCache as LocationStore
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions

abstract class WindowPreloadTask(val window: LandscapeWindow) : CompositeTask() {
    /**
     * Only read here: when true, windowStart leaves the launch-stuck timer alone.
     */
    protected var preloadStarted = false
    /**
     * Watcher child made by each startLandscapeLoad call; LandscapeLoadListener marks the one
     * current at post time as done once the landscape task finishes.
     */
    protected lateinit var mainLoadLandscapeTask: NoOpTask
    lateinit var locationId: String
    lateinit var landscapeId: String
    lateinit var landscapeContext: AppContext
    lateinit var launchStuckTimer: RsTimer
    lateinit var uiAtlasTask: UiAtlasTask
    private lateinit var glPreloadTask: CompositeTask
    /**
     * Started at once and marked done only in onLocationResolved, after the landscape task is
     * added, so glPreloadTask is still running when loadLandscape checks it.
     */
    private lateinit var glWaitLocationSelection: NoOpTask
    /**
     * Optional hook run on the new AppContext in initLandscapeStage, after the egg hunt model is
     * set.
     */
    private var landscapeConfigurator: ((AppContext) -> Unit)? = null

    /**
     * Runs when the UI atlas task ends; a finished preload, or a cancelled or failed atlas task,
     * skips the stage wiring.
     */
    private val uiLoadFinishListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (isFinished || event.task.isCancelled || event.task.error != null) {
                info("glOnUiLoadFinish() skipped")
                return
            }
            glOnUiLoadFinish()
        }
    }
    private var landscapeLoadTask: LandscapeTask? = null
    /**
     * Throws until loadLandscape has created a landscape task.
     */
    val landscape: Landscape
        get() = checkNotNull(landscapeLoadTask).landscape

    protected abstract fun createStage(landscapeId: String): CopyrightBar
    protected abstract fun createMainLoadTask(): Task2?
    private var locationLoadStarted = false
    /**
     * Ensures onLocationKnown acts once; a second call is reported to Crashlytics and ignored.
     */
    private var locationKnownHandled = false

    fun setLandscapeConfigurator(configurator: ((AppContext) -> Unit)?) {
        landscapeConfigurator = configurator
    }

    /**
     * Builds the atlas task from the UI and general DPI settings for the current display density,
     * with a WeatherNotice child loading "ui/tutorial"; only a successful child sets
     * window.pixiRoot.
     */
    private fun createUiAtlasTask(): UiAtlasTask {
        val renderer = window.glView.renderer
        val dpiSettingsFactory = DpiSettingsFactory.INSTANCE
        val density = DisplayDensity
        val atlasTask = UiAtlasTask(renderer, dpiSettingsFactory.getUiDpiSettings(density.current()), dpiSettingsFactory.getDpiSettings(density.current()))
        atlasTask.name = "App.uiLoadTask"
        val root = WeatherNotice(renderer, "ui/tutorial", 2)
        root.setOnFinishCallbackFun { if (root.isSuccess) window.pixiRoot = root.content }
        atlasTask.add(root)
        return atlasTask
    }

    /**
     * Registers the loaded atlas with the stage, debug root and DPI holder, gives the landscape
     * view its location and drains the Platform queue. On a rendered frame it then posts the stage
     * loader start, which is skipped while the window is paused.
     */
    private fun glOnUiLoadFinish() {
        val glView = window.glView
        val landscapeView = glView.landscapeRoot.landscapeView
        if (uiAtlasTask.isCancelled) return
        val atlas = uiAtlasTask.atlas
        glView.stage.addAtlas(atlas)
        geometry.DebugFlags.Root.atlas = atlas
        ui.DpiSettingsHolder.getInstance().setUiAtlas(atlas)
        val atlasLoader = glView.stage.atlasLoader
        atlasLoader.listener = AtlasLoadListener(atlasLoader)
        val location = landscapeView.requireLocation()
        // locationId exists only after startLandscapeLoad has run, so the atlas may finish before
        // any location is known.
        if (this::locationId.isInitialized) {
            location.locationId = locationId
        }
        landscapeView.location = location
        checkNotNull(Platform.getThreadControllerOrNull()).queue.processQueue()
        glView.stage.color = 0x000000
        glView.renderer.addOnFrame(object : PlatformRunnable {
            override fun run() {
                Platform.getThreadController().post { if (!window.isPaused) window.stageLoader.start() }
            }
        })
    }

    fun windowStart() {
        info("PreloadTask.windowStart()")
        // Restarts the launch-stuck timer only if preload has not begun.
        if (!preloadStarted) {
            launchStuckTimer.start()
            launchStuckTimer.reset()
        }
    }

    protected open fun onPreloadBegin() {
    }

    /**
     * Called from the model-load wrapper's finish callback, with no check of its outcome; location
     * resolution starts first, then the subclass hook.
     */
    private fun onUiLoadComplete() {
        resolveLocation()
        onPreloadBegin()
    }

    /**
     * Stops the launch-stuck timer only when this task was started, then lets the window continue
     * past preload.
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        info("PreloadTask.doFinish()")
        if (isStarted) {
            launchStuckTimer.stop()
        }
        window.afterPreload()
    }

    override fun doInit() {
        super.doInit()
        info("YoWindowPreloadTask.doInit(), role=" + window.pauseLevel)
        // Slow devices get 25000 ms before a launch counts as stuck, others 60000 ms; the listener
        // removes itself on its first call, so it reports at most once.
        val timerValue = if (DebugFlags.isSlowDevice) 25000L else 60000L
        val timer = RsTimer(timerValue, 1)
        val preloadTask_ = this
        // Reports a launch that has not finished when the timer fires
        timer.event.addListener(object : EventListener<RsTimer> {
            override fun onEvent(value: RsTimer) {
                val isFinished = this@WindowPreloadTask.isFinished
                info("YoWindowPreloadTask=${this@WindowPreloadTask}, .isFinshed=$isFinished")
                timer.event.removeListener(this)
                val manufacturer = ApplicationInfo.manufacturer
                val model = ApplicationInfo.model
                // Two device identities and a debug flag are excluded from the report; otherwise
                // the task's finished, cancelled and error state are attached as keys before the
                // exception is recorded.
                if ("TrendMicro" != manufacturer && "vivo X9" != model && !DebugFlags.skipLaunchStuckCheck) {
                    Crashlytics.setBoolKey("preloadTask.isFinished", preloadTask_.isFinished)
                    Crashlytics.setBoolKey("preloadTask.isCancelled", preloadTask_.isCancelled)
                    Crashlytics.setStringKey("preloadTask.error", preloadTask_.error?.toString())
                    Crashlytics.recordException(IllegalStateException("Launch stuck"))
                }
            }
        })
        // Before the window starts, the timer is only reset here, not started; windowStart or
        // onFirstLocationKnown start it later.
        if (!window.isStarted) timer.reset()
        launchStuckTimer = timer
        // Wraps the model load, or an empty composite when there is none, in a thread-switch task
        // whose finish begins location resolution.
        val e = TaskWrapper(YoModel.loadTask ?: CompositeTask())
        e.setOnFinishCallbackFun { onUiLoadComplete() }
        add(e)
    }

    fun windowStop() {
        info("PreloadTask.windowStop()")
        launchStuckTimer.stop()
    }

    override fun doStart() {
        super.doStart()
        if (LandscapeWindow.logEnabled) info("Window.preload(), role=" + window.pauseLevel)
        // window.isTouchEnabled serves as the preload-started flag: a second start is reported and
        // returns before touching it again.
        if (window.isTouchEnabled) {
            Crashlytics.recordException(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        window.isTouchEnabled = true
    }

    fun initLandscapeStage() {
        window.isGlReady = true
        window.gameView = createStage(window.clientItem)
        val glView = window.glView
        val stage = glView.stage
        stage.name = "App stage"
        stage.color = 0x117EB1
        uiAtlasTask = createUiAtlasTask()
        landscapeContext = AppContext(window.glView.stage.renderer, window.landscapeHolder.model, window.soundManager)
        landscapeContext.uiAtlasTask = uiAtlasTask
        landscapeContext.eggHuntControl = EggHuntModel(EggHuntOptions.getJsonString())
        landscapeConfigurator?.invoke(landscapeContext)
        ProInit.initialize()
        WaitScreenController(glView.renderer).apply {
            name = "WaitScreenController.App"
            glView.addController(this)
            view.setViewHeight(window.viewHeight)
            stage.addChild(view)
            view.setVisible(true)
            show()
        }
        // glPreloadTask holds the layer root, the UI atlas task and the location gate;
        // loadLandscape later adds landscape tasks to it.
        glPreloadTask = CompositeTask().apply {
            name = "glPreloadTask"
            add(stage.layers.getRoot())
            uiAtlasTask.onFinishCallback = uiLoadFinishListener
            add(uiAtlasTask)
            glWaitLocationSelection = NoOpTask().also {
                it.name = "glLocationSelectedTask"
                add(it)
                it.start()
            }
        }
        add(glPreloadTask)
        // The location was resolved before isGlReady was set, so startLandscapeLoad posted
        // nothing, and onLocationKnown has to be called here.
        if (locationLoadStarted) onLocationKnown()
    }

    /**
     * Copies locationId to the landscape view's location and asks the landscape holder's info to
     * resolve it; its callback loads the landscape unless the preload has finished meanwhile.
     */
    private fun onLocationKnown() {
        if (isFinished) return
        if (locationKnownHandled) {
            Crashlytics.recordException(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        locationKnownHandled = true
        val glView = window.glView
        val m = glView.landscapeRoot.landscapeView.location
        if (m != null) m.locationId = locationId
        window.landscapeHolder.info.onLocationKnown(locationId) {
            if (isFinished) return@onLocationKnown
            onLocationResolved()
        }
    }

    private fun onLocationResolved() {
        val landscapeHolder = window.landscapeHolder
        // A resolved location is required; the message carries both the requested and the resolved
        // ids.
        if (landscapeHolder.info.location == null)
            throw RuntimeException("LocationInfo is null, locationId=${landscapeHolder.info.locationId}, resolvedLocationId=${landscapeHolder.info.resolvedLocationId}")
        val role = window.pauseLevel
        val gameController = landscapeContext.eggHuntControl
        val host = landscapeContext.host
        // Egg hunt is enabled only when host feature 4 is on, the context is ready, the role is
        // neither 2 nor 3, and neither the noAnimation nor the noTouch debug flag is set.
        gameController.setEnabled(host.features.isEnabled(4) && landscapeContext.isReady && role != 3 && role != 2 && !DebugFlags.noAnimation && !DebugFlags.noTouch)
        // A native landscape id with no manifest in the context falls back to the manager's
        // default landscape id.
        if (NativeLandscapeIds.isNative(landscapeId)) {
            val manifests = landscapeContext.nativeManifests
            val native = manifests.find(landscapeId)
            if (native == null) {
                landscapeId = YoModel.landscapeManager.defaultLandscapeId
            }
        }
        // The gate is marked done only after the landscape task is in glPreloadTask, so the check
        // in loadLandscape sees that task still running.
        loadLandscape(landscapeId, false)
        glWaitLocationSelection.done()
    }

    /**
     * Order of preference: a location id saved in restore state, then the selected location, where
     * role 2 first forces "#home". A "#home" selection with no fixedHome goes through the
     * first-location-missing path instead of loading directly.
     */
    private fun resolveLocation() {
        val lm = YoModel.locationManager
        val restoreState = window.restoreState
        if (restoreState != null) {
            val savedLocationId = restoreState.locationId
            if (savedLocationId != null) {
                loadDefinedLocation(savedLocationId)
                return
            }
        }

        val role = window.pauseLevel
        if (role == 2) {
            lm.setSelectedLocation("#home", true)
        }
        val selectedLocationId = lm.selectedId
        if ("#home" == selectedLocationId && lm.fixedHome == null) {
            onFirstLocationMissing2()
        }
        else {
            startLandscapeLoad(selectedLocationId)
        }
    }

    /**
     * Requires the location manager to know a name for the id, otherwise checkNotNull throws. The
     * id is selected, as home only if it is "#home", and saved. A cached entry for the name loads
     * at once; otherwise a LocationInfoLoadTask is added and locationInfoListener continues the
     * flow.
     */
    private fun loadDefinedLocation(extraLocationId: String) {
        val lm = YoModel.locationManager
        val name = checkNotNull(lm.getLocationName(extraLocationId))
        lm.setSelectedLocation(extraLocationId, "#home" == extraLocationId)
        lm.save()
        if (LocationStore.getCached(name) != null) {
            startLandscapeLoad(extraLocationId)
            return
        }

        // wrap in a spec
        val spec = LocationSpec(name)
        spec.name = "app"
        val load = LocationInfoLoadTask(spec)
        load.onFinishSignal.listen(locationInfoListener)
        add(load, true)
    }

    /**
     * On cancel or error it falls back to whatever id is currently selected; on success it
     * remembers the loaded info's id and loads with it.
     */
    private val locationInfoListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task as LocationInfoLoadTask
            val lm = YoModel.locationManager
            task.onFinishSignal.removeListener(this)
            if (task.isCancelled || task.error != null) {
                val sId = lm.selectedId
                startLandscapeLoad(sId)
                return
            }

            val info = checkNotNull(task.info)
            val id = info.id
            lm.rememberLocationId(id)
            startLandscapeLoad(id)
        }
    }

    /**
     * Stops geolocation monitoring on every finish; a cancelled request ends here, otherwise the
     * location manager is refreshed and the task's location goes to onFirstLocationKnown.
     */
    private val geoLocationListener = object : EventListener<TaskEvent> {

        override fun onEvent(value: TaskEvent) {
            val lm = YoModel.locationManager
            lm.geoLocationMonitor.stopMonitoring()
            val task = value.task as GeoLocationRequestTask
            if (task.isCancelled) return
            info("onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationAvailable=${lm.isGeoLocationAvailable()}, locationManager.fixedHome=${lm.fixedHome}, locationInfo...\n${task.location}")
            lm.setGeoLocationDisabled(!lm.isGeoLocationDisabled())
            lm.refreshLocation()
            onFirstLocationKnown(task.location)
        }
    }

    /**
     * Adds a monitoring request that geoLocationListener stops when the task finishes. The timeout
     * is 5000 ms, or 20000 ms for role 3.
     */
    protected fun createGeoLocationTask(): Task2 {
        val monitor = YoModel.locationManager.geoLocationMonitor
        monitor.addMonitoringRequest()
        val result = GeoLocationRequestTask(monitor)
        result.preferCache = true
        result.onFinishSignal.addListener(geoLocationListener)
        result.timeoutMillis = 5000L
        val role = window.pauseLevel
        if (role == 3) result.timeoutMillis = 20000L
        return result
    }

    /**
     * Reached with null when createMainLoadTask returns none. It starts the launch-stuck timer if
     * neither the timer nor the window is running, saves the info, logs the analytics events, then
     * loads "#home".
     */
    fun onFirstLocationKnown(locationInfo: LocationInfo?) {
        if (isFinished) return
        if (!launchStuckTimer.isRunning() && !window.isStarted) {
            info("launchStuckTimer.start(), onFirstLocationKnown()")
            launchStuckTimer.start()
            launchStuckTimer.reset()
        }
        val locationManager = YoModel.locationManager
        info("onFirstLocationKnown(), ${if (locationInfo == null) "info=null" else "location: " + locationInfo.location + ", id=" + locationInfo.id}")
        locationManager.setLocationInfo(locationInfo)
        locationManager.save()
        val analytics = Analytics
        analytics.logEvent("on_first_location_known", null)
        analytics.logEvent(if (locationManager.fixedHome == null) "geo_location_not_found" else "geo_location_found", null)
        analytics.logEvent("geo_location_result", hashMapOf(("found" to PathUtils.toStringValue(locationManager.fixedHome != null))))
        analytics.logEvent("geo_location_enabled", hashMapOf(("result" to PathUtils.toStringValue(locationManager.isGeoLocationAllowed))))
        startLandscapeLoad("#home")
    }

    protected fun onFirstLocationMissing2() {
        val lm = YoModel.locationManager
        info("onFirstLocationMissing(), locationManager.getIpLocationInfo()=${lm.ipLocationInfo}")
        // The IP task is added only for role 3 and only while it is loading; createIpLocationTask
        // starts it, and returns an idle task when there is nothing to load.
        if (lm.ipLocationInfo == null && lm.isIpLocationEnabled) {
            val task = lm.createIpLocationTask()
            if (window.pauseLevel == 3 && task.isRunning) {
                add(task, true)
            }
        }

        // When the subclass supplies no main load task, the flow continues at once with no
        // location info.
        val task = createMainLoadTask()
        if (task == null) {
            onFirstLocationKnown(null)
        }
        else {
            add(task, true)
        }
    }

    /**
     * Expects the Platform thread. If the app was destroyed more than 120000 ms ago and the saved
     * timestamp is nonzero, the requested id is replaced by "#home" and saved: destroyed 150000 ms
     * ago gives 150000 > 120000, so "#home"; 60000 ms ago keeps the id.
     */
    protected fun startLandscapeLoad(locationId: String) {
        Platform.getThreadController().assertThread()
        this.locationId = locationId
        val systemClockTimestamp = AppPreferences.appDestroyTimestamp
        if (systemClockTimestamp != 0L && TimeUtils.nowMillis() - systemClockTimestamp > 120000L) {
            this.locationId = "#home"
            val lm = YoModel.locationManager
            lm.setSelectedLocation(this.locationId, true)
            lm.save()
        }
        locationLoadStarted = true
        // Each call adds a fresh restartable watcher and replaces the field, so
        // LandscapeLoadListener completes the newest one.
        mainLoadLandscapeTask = NoOpTask()
        mainLoadLandscapeTask.name = "Load Landscape watcher"
        mainLoadLandscapeTask.isRestartAllowed = true
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()
        val landscapeManager = YoModel.landscapeManager
        val id = landscapeManager.findLandscapeIdForLocationId(this.locationId)
        // "#random" first asks the random controller about the current landscape;
        // resolveLandscapeId then gives the id that is used.
        if ("#random" == id) {
            landscapeManager.randomController.seeCurrent()
        }
        landscapeId = landscapeManager.resolveLandscapeId(id)
        // Before initLandscapeStage nothing is posted; that method calls onLocationKnown itself
        // through locationLoadStarted.
        if (window.isGlReady) {
            window.glThreadController.postLater { this.onLocationKnownDelayed() }
        }
    }

    /**
     * Posted to the GL thread; returns early if the preload finished while this was queued.
     */
    private fun onLocationKnownDelayed() {
        if (isFinished) return
        onLocationKnown()
    }

    /**
     * Must run on the GL thread, and glPreloadTask must still be running or check throws, which
     * onLocationResolved ensures by marking the gate done only afterwards. It replaces
     * landscapeLoadTask, so landscape refers to the newest task.
     */
    fun loadLandscape(landscapeId: String, setReady: Boolean) {
        window.glThreadController.assertThread()
        val createdLandscapeTask = LandscapeFactory.create(landscapeContext, landscapeId)
        createdLandscapeTask.onFinishCallback = LandscapeLoadListener(createdLandscapeTask, this, setReady, landscapeId)
        landscapeLoadTask = createdLandscapeTask
        check(glPreloadTask.isRunning)
        glPreloadTask.add(createdLandscapeTask, true)
    }

    /**
     * Finish handler for one landscape task: it logs any error, sets landscapeReady only when
     * markReady is true and the task succeeded, and disposes the task. It posts to the Platform
     * thread the completion of the owner's watcher, unless the owner has finished or the watcher
     * was cancelled. From onLocationResolved markReady is false, so landscapeReady ends false even
     * on success.
     */
    class LandscapeLoadListener(
        private val landscapeTask: LandscapeTask,
        private val owner: WindowPreloadTask,
        private val markReady: Boolean,
        private val landscapeId: String) : Task2.FinishCallback {

        override fun onFinish(event: TaskEvent) {
            val error = landscapeTask.error
            if (error != null) severe("$landscapeId, Landscape load error: " + error.message)
            owner.landscapeContext.landscapeReady = markReady && landscapeTask.isSuccess
            Platform.getThreadController().postLater {
                if (owner.isFinished) return@postLater
                if (!owner.mainLoadLandscapeTask.isCancelled) owner.mainLoadLandscapeTask.done()
            }
            landscapeTask.dispose()
        }
    }

    /** The UI atlas task, once [initLandscapeStage] has made it. */
    fun getTutorialAtlasTask(): UiAtlasTask? = if (::uiAtlasTask.isInitialized) uiAtlasTask else null
}
