/*
 * Keeps a live wallpaper's landscape scene in step with the engine lifecycle, the device's
 * animation and display state, app options, weather loads and location changes, by starting
 * location-selection and landscape-open tasks. Work moves between the app thread
 * (Platform.thread(), AppRuntime thread) and engine.glThread: landscape ids are resolved on the
 * app thread, and tasks are started and render state is changed on the GL thread. Startup follows
 * a fixed order: onGlAfterPreload sets glReady and adds the weather and loader listeners, the
 * loader's ready event runs setupListeners, and that queues loadLocation, which sets locationInfo
 * and begins the weather load. The selectLocationTask and landscapeTask fields hold the task each
 * kind of change last started and are cleared by their finish callbacks. The disposed flag lets
 * runnables queued earlier turn into no-ops after dispose.
 */
package yo.wallpaper

import android.opengl.GLSurfaceView
import runtime.AppRuntime
import app.logging.Logger as Log
import device.Device
import app.landscape.download.OpenLandscapeTask
import app.location.LocationDelta2
import app.location.LocationInfo
import app.location.LocationInfoCache as LocationInfoCollection
import app.location.LocationManager
import geometry.Platform
import platform.Runnable2
import app.reporting.Crashlytics as CrashReporter
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.logMessage
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.getCurrentThreadController
import scene.SceneLoader
import services.Services
import services.WeatherLoadEvent
import sleep.SleepController
import ui.LandscapeView
import window.SelectLocationTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class WallpaperController(private val engine: Wallpaper.WallpaperEngine) {
    init {
        if (debug) Log.debug("WallpaperController()")
    }

    /**
     * Set once by dispose and never cleared; queued runnables and listeners test it because work
     * posted before disposal may still run afterwards.
     */
    private var disposed = false

    /**
     * Starts true, so updateAnimationMode acts only when Device.isAnimationAllowed() differs from
     * the last applied value: if the first call sees animation allowed it returns at once, and if
     * it sees animation refused it requests sleep and switches to when-dirty rendering.
     */
    private var animationEnabled = true
    private var paused = false
    /**
     * Set by onGlAfterPreload; until then applyLocationIfActive drops requests, and dispose uses
     * it to tell which listeners were registered.
     */
    private var glReady = false
    private var animationHelper: AnimationHelper? = null
    /**
     * Assigned in loadLocation and replaced in selectLocationAsync; dispose checks isInitialized
     * because neither may have run.
     */
    private lateinit var locationInfo: LocationInfo
    private var landscapeTask: OpenLandscapeTask? = null
    private var selectLocationTask: SelectLocationTask? = null
    /**
     * Null means the home location; set only in handleLocationChange, when a weather load names a
     * location that is neither current nor pending on the location controller.
     */
    private var pendingLocationId: String? = null
    private var locationReady = false
    private val sleepController = SleepController()

    /**
     * Whatever value the loader reports, the first ready event subscribes the view and location
     * listeners through setupListeners.
     */
    private val loadingListener = object : SceneLoader.Listener {
        override fun onReady(value: Boolean) {
            setupListeners()
        }
    }

    private val locationChangeListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            applyCurrentLocation(false)
        }
    }

    /**
     * On a location info change, the landscape id is re-resolved on the calling thread for the
     * pending location, or "#home", and then applied on the GL thread.
     */
    private val locationSelectListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(pendingLocationId ?: "#home")
            engine.glThread.execute(object : Runnable2 {
                override fun run() {
                    applyLandscape(landscapeId)
                }
            })
        }
    }

    private val visibilityListener = VisibilityListener()
    /**
     * One frame per invalidate; this is what redraws the scene when the render mode is when-dirty.
     */
    private val renderListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            engine.view.requestRender()
        }
    }
    /**
     * Only major deltas reapply the location; disposed is checked again inside the runnable
     * because dispose can run between the post and its execution.
     */
    private val locationDeltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (disposed) return
            val locationDelta = value.delta as LocationDelta2
            if (locationDelta.major) {
                Platform.thread().execute(object : Runnable2 {
                    override fun run() {
                        if (disposed) return
                        applyCurrentLocation(false)
                    }
                })
            }
        }
    }
    /**
     * Kept in a field so has, add and remove on onSwitch all see the same function instance; a
     * fresh lambda would never match one already added.
     */
    private val randomChangeCallback: () -> Unit = { onRandomLandscapeChange() }

    /**
     * A change in options reruns startPreload; after dispose the listener logs and throws instead
     * of ignoring the event, so dispose must remove it.
     */
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (disposed) {
                Log.severe("WallpaperController is disposed, skipped")
                throw RuntimeException("WallpaperController is disposed, skipped")
            }
            startPreload()
        }
    }

    /**
     * handleLocationChange writes to glModel, so it is posted to the GL thread rather than run on
     * the service's calling thread.
     */
    private val landscapeSelectListener = object : EventListener<WeatherLoadEvent> {
        override fun onEvent(value: WeatherLoadEvent) {
            engine.glThread.post {
                handleLocationChange(value)
            }
        }
    }

    /**
     * glReady is set first so that applyLocationIfActive calls queued from here on pass its check,
     * and the deferrer is flushed so already deferred GL work runs before setup.
     */
    fun onGlAfterPreload() {
        this.glReady = true
        Services.weather.onLoad.add(landscapeSelectListener)

        var glThread = engine.glThread
        glThread.deferrer.flush()

        val isPaused = paused
        val landscapeController = engine.landscapeView.host.landscapeController
        // pauseEngine skips requestSleep while glReady is false, so a pause that came before GL
        // was ready is honoured here.
        if (isPaused) {
            logMessage("glAfterPreload(), before requestSleep() because paused")
            landscapeController.requestSleep()
        }

        glThread.post { addLoadingListener() }

        val locationId = pendingLocationId ?: "#home"
        // Registers the options listener and the random-landscape subscription on the app thread,
        // after startPreload.
        Platform.thread().queue { applyLandscapeOnGl(locationId) }
        // updateAnimationMode checks glReady, so it can only come after the flag is set.
        updateAnimationMode()
    }

    /** The host is loaded: the sleep controller and the volume follow the device. */
    fun afterHostReady() {
        updateSleepController()
        updateVolume()
    }

    fun dispose() {
        if (debug) Log.debug("WallpaperController.dispose()")

        // Set before any teardown so runnables already queued see it.
        disposed = true

        if (glReady) {//loading might not start so no listeners added yet
            Services.weather.onLoad?.remove(landscapeSelectListener)
            YoModel.options.onChange.remove(optionsListener)

            animationHelper?.dispose()
        }
        sleepController.setEnabled(false)

        landscapeTask?.cancel()
        landscapeTask = null
        selectLocationTask?.cancel()
        selectLocationTask = null

        if (glReady) {
            Services.locations.manager.onChange.remove(locationChangeListener)
        }

        if (this::locationInfo.isInitialized) {
            locationInfo.onChange.remove(locationSelectListener)
            engine.glModel.locationController.onChange.remove(locationDeltaListener)
        }

        // The callback may already have been removed by onPause or applyCurrentLocation, hence the
        // check.
        if (YoModel.landscapeManager.randomController.onSwitch.has(randomChangeCallback)) {
            YoModel.landscapeManager.randomController.onSwitch.remove(randomChangeCallback)
        }
    }

    /**
     * updateVolume reads engine.isPaused, not this class's paused field; the sleep request is
     * posted to the GL thread only for animated landscapes.
     */
    fun onPause() {
        paused = true
        sleepController.setEnabled(false)
        updateVolume()
        if (engine.landscapeView.model.isAnimated) {
            engine.glThread.post { pauseEngine() }
        }
        // Unsubscribed while paused; applyCurrentLocation adds the callback again when the
        // landscape is "#random" and the engine is not paused.
        if (YoModel.landscapeManager.randomController.onSwitch.has(randomChangeCallback)) {
            YoModel.landscapeManager.randomController.onSwitch.remove(randomChangeCallback)
        }
    }

    fun onResume() {
        paused = false
        updateSleepController()
        updateVolume()
        // The location is reapplied and sleep released only once the model load task has finished
        // and the landscape is animated.
        if (Task2.isFinished(YoModel.loadTask) && engine.landscapeView.model.isAnimated) {
            applyCurrentLocation(false)
            engine.glThread.queue { resumeEngine() }
        }
    }

    private fun pauseEngine() {
        updateRenderMode()
        if (glReady) {
            val skyboxController = engine.landscapeView.host.landscapeController
            if (debug) Log.debug("onPause() before requestSleep()")
            skyboxController.requestSleep()
        }
    }

    private fun resumeEngine() {
        updateRenderMode()
        if (glReady) {
            val skyboxController = engine.landscapeView.host.landscapeController
            if (debug) Log.debug("onResume() before releaseSleep()")
            skyboxController.releaseSleep()
        }
    }

    /**
     * Always starts from "#home"; the location is loaded on the app thread, not the GL thread.
     */
    private fun setupListeners() {
        if (disposed) return
        val currentLocationId = "#home"
        val controller = engine.landscapeView.controller
        controller.onVisibilityChange.add(visibilityListener)
        controller.onInvalidate.add(renderListener)
        controller.startListening()
        val locationManager = Services.locations.manager
        Platform.thread().queue { loadLocation(locationManager, currentLocationId) }
    }

    fun getEngine(): Wallpaper.WallpaperEngine {
        return engine
    }

    private fun startPreload() {
        updateSleepController()
        updateVolume()
        applyCurrentLocation(false)
        engine.glThread.queue { updateRenderState() }
    }

    private fun updateRenderState() {
        if (disposed) return
        if (glReady) {
            updateAnimationMode()
        }
        engine.landscapeView.host.start()
    }

    /**
     * Sleep control is enabled only when animation is allowed and the display is on; with the
     * display off both calls pass false.
     */
    private fun updateSleepController() {
        sleepController.setEnabled(Device.isAnimationAllowed() && Device.display.isEnabled)
        sleepController.setDisplayEnabled(Device.display.isEnabled)
    }

    /**
     * Switches sleep and render mode when the animation permission changes.
     */
    private fun updateAnimationMode() {
        check(glReady)
        val animationAllowed = Device.isAnimationAllowed()
        if (animationEnabled == animationAllowed) return

        animationEnabled = animationAllowed
        val skyboxController = engine.landscapeView.host.landscapeController
        if (animationAllowed) {
            Log.debug("updateAnimationMode() before releaseSleep()")
            skyboxController.releaseSleep()
        } else {
            Log.debug("updateAnimationMode() before requestSleep()")
            skyboxController.requestSleep()
        }
        if (animationHelper != null) animationHelper!!.setEnabled(!animationAllowed)
        updateRenderMode()

    }

    /**
     * Must be called on GL thread.
     */
    private fun updateRenderMode() {
        // checkNotNull throws if the calling thread has no thread controller; the flush runs that
        // thread's deferred work before the mode changes.
        val defaultGlThreadDeferrer = checkNotNull(getCurrentThreadController()).deferrer
        defaultGlThreadDeferrer.flush()
        val view = engine.view
        // Continuous rendering while animating; otherwise frames are drawn only on requestRender.
        view.setRenderMode(if (animationEnabled) GLSurfaceView.RENDERMODE_CONTINUOUSLY else GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        view.requestRender()
    }

    private fun applyCurrentLocation(fromPreview: Boolean) {
        var locationId = pendingLocationId
        if (locationId == null) {
            locationId = "#home"
        }
        val landscapeManager = YoModel.landscapeManager
        var landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController
        val randomSubscribed = randomController.onSwitch.has(randomChangeCallback)
        // For "#random" with the engine running, the random switch callback is subscribed and
        // seeCurrent is called; for any other id, or a paused engine, the subscription is dropped.
        if ("#random" == landscapeId && !engine.isPaused) {
            if (!randomSubscribed) {
                randomController.onSwitch.add(randomChangeCallback)
            }
            randomController.seeCurrent()
        } else {
            if (randomSubscribed) {
                randomController.onSwitch.remove(randomChangeCallback)
            }
        }
        val resolvedLandscapeId = landscapeManager.resolveLandscapeId(landscapeId)
        // A captured var loses its smart cast to String, so the resolved id is copied into a val
        // for the lambda.
        val finalLocationId = locationId
        engine.glThread.queue { applyLocationIfActive(finalLocationId, resolvedLandscapeId, fromPreview) }
    }

    /**
     * Must be called on GL thread.
     */
    private fun applyLocationIfActive(locationId: String, landscapeId: String, fromPreview: Boolean) {
        if (disposed) return
        if (!glReady) {
            // it is too early
            return
        }
        applyLocation(locationId, landscapeId, fromPreview)
    }

    /**
     * Must be called on GL thread.
     */
    private fun applyLocation(locationId: String, landscapeId: String, fromPreview: Boolean) {

        // Another location than the current or pending one starts a new location selection.
        // Otherwise another landscape than the shown or loading one is opened,
        // unless a location selection is still running.

        val locationId2 = engine.glModel.locationController.id
        // Example: the controller is on "#home", no selection runs, "#home" is requested, "a" is
        // shown and "b" is requested, so selectLandscape("b") runs; if a landscape task is already
        // opening "b", nothing happens.
        val locationChagerNow = selectLocationTask != null
        val landscapeChangerNow = landscapeTask != null
        val currentLocationId = if (locationChagerNow) selectLocationTask!!.locationId else locationId2
        if (currentLocationId != locationId) {
            //begin new location change
            selectLocation(locationId, fromPreview)
            return
        }
        val currentLandscapeId = landscapeInfo.id
        val downloadingLandscapeOrDownloadedId = if (landscapeChangerNow) landscapeTask!!.landscapeId else currentLandscapeId
        // Ids are compared after normalizeId, so two spellings of the same landscape count as
        // equal.
        if (LandscapeInfo.normalizeId(downloadingLandscapeOrDownloadedId) == LandscapeInfo.normalizeId(landscapeId)) return
        if (locationChagerNow) return
        //begin new landscape change
        selectLandscape(landscapeId, false)
    }

    /**
     * Opens the landscape unless it is already shown or loading, or a location selection is running.
     */
    private fun applyLandscape(landscapeId: String) {
        // Ids starting with "#", such as "#random", are symbolic; callers resolve them first, and
        // one reaching here is recorded with the crash reporter and rejected.
        if (landscapeId.startsWith("#")) {
            CrashReporter.setKey("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        val currentLandscapeId = landscapeInfo.id
        // Unlike applyLocation, this compares ids without normalizeId.
        val downloadingLandscapeOrDownloadedId = landscapeTask?.landscapeId ?: currentLandscapeId
        if (downloadingLandscapeOrDownloadedId == landscapeId) return
        if (selectLocationTask != null) return
        selectLandscape(landscapeId, false)
    }

    /**
     * The change listener moves from the old LocationInfo to the new one, so only one info object
     * drives locationSelectListener; checkNotNull throws if the id cannot be resolved or is not
     * cached.
     */
    private fun selectLocationAsync(locationId: String, view: LandscapeView, fromPreview: Boolean) {
        if (disposed) return
        if (this::locationInfo.isInitialized) locationInfo.onChange.remove(locationSelectListener)
        val resolvedLocationId = checkNotNull(Services.locations.manager.resolveLocationId(locationId))
        locationInfo = checkNotNull(LocationInfoCollection.get(resolvedLocationId))
        locationInfo.onChange.add(locationSelectListener)
        // A target landscape is preset only for the home location; other locations start the task
        // with a null target.
        val landscapeId = if ("#home" == locationId) {
            YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
        } else null
        engine.glThread.queue { startSelectLocationTask(view, locationId, landscapeId, fromPreview) }
    }

    /**
     * Any running open task is cancelled first, so landscapeTask refers to the newest task; its
     * finish callback disposes that task and clears the field.
     */
    fun selectLandscape(landscapeId: String, includeSounds: Boolean) {
        if (landscapeTask != null) {
            landscapeTask!!.cancel()
        }
        val nest = engine.landscapeView.host.landscapeController.nest
        val task = OpenLandscapeTask(nest, landscapeId)
        task.onFinishCallback = LandscapeTaskFinishCallback(task, this)
        engine.landscapeView.controller.startTask(task, includeSounds)
        landscapeTask = task
    }

    /**
     * A null id is logged and ignored; otherwise selectLocationAsync runs later on the app thread.
     */
    fun selectLocation(locationId: String?, fromPreview: Boolean) {
        if (locationId == null) {
            Log.warning("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val view = engine.landscapeView
        AppRuntime.get().thread.queue { selectLocationAsync(locationId, view, fromPreview) }
    }

    /**
     * Throws IllegalStateException while the host landscape has no info.
     */
    private val landscapeInfo: LandscapeInfo
        get() = checkNotNull(engine.landscapeView.host.landscape.info)

    private fun startSelectLocationTask(
        view: LandscapeView,
        locationId: String,
        landscapeId: String?,
        fromPreview: Boolean
    ) {
        if (disposed) return

        val locationController = engine.glModel.locationController
        val task = SelectLocationTask(locationController, view.host.landscapeController.nest, locationId)
        task.setTargetId(landscapeId)
        engine.landscapeView.controller.startTask(task, fromPreview)
        // The new task is started before the old one is cancelled; once the field points at the
        // new task, the old task's finish listener leaves the field alone.
        if (selectLocationTask != null) {
            Log.warning("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=$locationId")
            selectLocationTask!!.cancel()
        }
        selectLocationTask = task
        task.onFinishCallback = SelectLocationFinishListener()
    }

    /**
     * Creates the animation helper.
     */
    fun createRenderHelper() {
        animationHelper = AnimationHelper(this)
    }

    private fun addLoadingListener() {
        engine.landscapeView.controller.loader.addListener(loadingListener)
    }

    /**
     * Registers the location info, location manager and location controller listeners, then starts
     * a weather load whose result arrives through landscapeSelectListener.
     */
    private fun loadLocation(locationManager: LocationManager, locationId: String) {
        if (disposed) return
        val resolvedLocationId = checkNotNull(locationManager.resolveLocationId(locationId))
        val info = checkNotNull(LocationInfoCollection.get(resolvedLocationId))
        info.onChange.add(locationSelectListener)
        locationInfo = info

        locationManager.onChange.add(locationChangeListener)

        engine.glModel.locationController.onChange.add(locationDeltaListener)

        val weather = engine.glModel.locationModel.weather
        Services.weather.load(locationId, weather)

        locationReady = true

        // Refreshing on the GL thread sets the render mode now that the location is known.
        engine.glThread.post { refreshSurface() }
    }

    /**
     * Must be called on gl thread.
     */
    private fun refreshSurface() {
        if (disposed) return
        updateRenderMode()
    }

    private fun applyLandscapeOnGl(locationId: String) {
        if (disposed) return
        startPreload()
        YoModel.options.onChange.add(optionsListener)
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController
        if (landscapeId == "#random" && !engine.isPaused) {
            randomController.seeCurrent()
            if (!randomController.onSwitch.has(randomChangeCallback)) {
                randomController.onSwitch.add(randomChangeCallback)
            }
        }
    }

    /**
     * A switch of the random landscape is handled like any location change, by resolving the
     * current landscape again.
     */
    private fun onRandomLandscapeChange() {
        logMessage("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        applyCurrentLocation(false)
    }

    fun getSleepController(): SleepController {
        return sleepController
    }

    fun updateVolume() {
        // Pending app-thread work runs before the volume is read; a paused engine gets volume 0,
        // and the mute override is cleared only while the engine runs.
        Platform.thread().flush()
        var volume = Device.sound.volume
        if (engine.isPaused) volume = 0f
        engine.soundManager.volume = volume
        if (!engine.isPaused) engine.soundManager.model.isMuted = null
    }

    /**
     * The loaded weather is always applied to the location model; if the event's location is
     * neither current nor pending on the controller, the running selection is cancelled and that
     * location becomes pending and is selected.
     */
    private fun handleLocationChange(event: WeatherLoadEvent) {
        val locationModel = engine.glModel.locationModel
        locationModel.weather.set(event.weather)
        locationModel.update()
        locationModel.apply()
        val glModel = engine.glModel
        val locationController = glModel.locationController
        if (!(locationController.id == event.locationId || locationController.getPendingId() == event.locationId)) {
            selectLocationTask?.cancel()
            pendingLocationId = event.locationId
            selectLocation(pendingLocationId, false)
        }
    }

    /**
     * Clears the field only for the latest task; cancelled or failed tasks stop here, and a
     * successful one flushes the GL deferrer and then reapplies the location on the app thread
     * with fromPreview true, which may start a landscape change.
     */
    inner class SelectLocationFinishListener : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task === selectLocationTask) {
                selectLocationTask = null
            }
            if (task.isCancelled) return
            if (task.error != null) return
            getEngine().glThread.deferrer.flush()
            AppRuntime.get().thread.execute(SelectFinishRunnable(this@WallpaperController))
        }
    }

    /** Draws a frame when the landscape view comes into sight. */
    inner class VisibilityListener : EventListener<Boolean> {
        override fun onEvent(value: Boolean) {
            if (value && !disposed) engine.view.requestRender()
        }
    }

    /**
     * Disposes the finished open task and clears the controller's landscapeTask field.
     */
    class LandscapeTaskFinishCallback(private val task: OpenLandscapeTask, private val controller: WallpaperController):
        Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            task.dispose()
            controller.landscapeTask = null
        }
    }

    class SelectFinishRunnable(private val c: WallpaperController): Runnable2 {
        override fun run() {
            // Reapplying after a finished selection brings the landscape in line with the new
            // location.
            if (c.disposed) return
            c.applyCurrentLocation(true)
        }
    }

    /**
     * Turns on the extra debug logs in the constructor, dispose, pause and resume.
     */
    companion object {
        @JvmField
        var debug = false
    }


}
