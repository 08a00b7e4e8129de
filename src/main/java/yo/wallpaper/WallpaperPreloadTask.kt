/*
 * Coordinates wallpaper startup as a composite task that stays open until the app host has loaded
 * and the GL surface exists, then builds a preload group on the GL thread. The group loads the UI
 * atlas, settles on a home location (from the last known location or a cached geolocation
 * request), selects it in the model and loads its landscape. Started NoOpTasks act as latches: the
 * group cannot finish until the code that owns each one calls done(). glAfterHostReady2 runs at
 * most once, from whichever of onHostReady and onGlSurfaceCreated arrives second. When the group
 * finishes, finishCallback installs the atlas, logs analytics, keeps the landscape and starts it.
 */
package yo.wallpaper

import dpi.DpiIdIndex
import oc.AppHost
import app.landscape.download.Landscape
import app.landscape.download.LandscapeFactory
import app.landscape.download.LandscapeTask
import app.location.GeoLocationRequestTask
import geometry.Platform as PlatformThreads
import platform.RunnableCallback
import app.reporting.Analytics
import app.reporting.Crashlytics
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.p
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.Task2
import rs.core.task.Task2.FinishCallback
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.thread.ThreadControllerRegistry
import rs.lib.mp.pixi.UiAtlasTask
import rs.lib.mp.pixi.UiDpiIds
import settings.TestButton
import app.time.TimeUtils
import ui.DpiSettingsHolder
import ui.UiAtlasInfo
import utils.PathUtils
import yo.lib.mp.model.YoModel
import java.util.HashMap

class WallpaperPreloadTask(val engine: Wallpaper.WallpaperEngine) : CompositeTask() {
    /**
     * Null until finishCallback copies it from the finished landscape task.
     */
    var landscape: Landscape? = null

    /**
     * Created in doInit and completed at the end of onHostReady, so this composite cannot finish
     * before the host has loaded.
     */
    private lateinit var hostReadyTask: NoOpTask
    private var preloadGroup: CompositeTask? = null
    private var uiAtlasTask: UiAtlasTask? = null
    /**
     * Latch inside the preload group, released by completePreload. It is nulled on cancel, which
     * makes the GL step queued by onLocationKnown do nothing.
     */
    private var preloadTask: NoOpTask? = null
    /**
     * Latch that glOnLocationKnown adds to the group and the landscape task's finish callback
     * releases, so the group also waits for the landscape load.
     */
    private var locationTask: NoOpTask? = null
    private var landscapeLoadTask: LandscapeTask? = null
    private var surfaceCreatedTask: Task2? = null
    private var hostReady = false
    private var glAfterHostReadyCalled = false
    /**
     * Last id passed to onLocationKnown. A repeated id does not trigger another selection.
     */
    private var locationId: String? = null
    private var preloadLandscapeId: String? = null

    /**
     * Stores the geolocation result in the location model and commits it before treating "#home"
     * as known, so the landscape lookup sees the new location.
     */
    private val locationListener = EventListener<TaskEvent> { e ->
        val task = e.task as GeoLocationRequestTask
        val locationModel = AppHost.model.location
        locationModel.updateLocation(task.location)
        locationModel.commit()
        onLocationKnown("#home")
    }

    private fun glAfterHostReady2(locationId: String?) {
        p( "Wallpaper.glAfterHostReady()")
        if (glAfterHostReadyCalled) throw IllegalStateException("glAfterHostReady() called for the second time")
        glAfterHostReadyCalled = true
        // The scene must exist before preloading, because glOnLocationKnown later uses
        // engine.glModel's controller.
        engine.setupScene()
        glPreload(locationId)
    }

    private fun glOnLocationKnown(locationId: String?) {
        p( "Wallpaper.glOnLocationKnown(), locationId=$locationId, isPreview=${engine.isPreview}")
        if (engine.isDestroyed) return
        val locationTask = NoOpTask()
        locationTask.start()
        (preloadGroup ?: throw IllegalStateException("Required value was null.")).add(locationTask)
        this.locationTask = locationTask
        PlatformThreads.mainThread().post {
            if (engine.isDestroyed) return@post
            p( "Wallpaper, selecting location, locationId=$locationId, isPreview=${engine.isPreview}")
            // completePreload runs only after the model has switched to this location, so its day
            // and landscape context match it.
            engine.glModel.getController().selectSingleHome(locationId) {
                if (!engine.isDestroyed) {
                    completePreload()
                }
            }
        }
    }

    private fun glPreload(locationId: String?) {
        p( "Wallpaper.glPreload()")
        val rsgl = engine.view.renderer

        // A new group is made on each call, so glPreload depends on the glAfterHostReadyCalled
        // guard.
        var preloadGroup: CompositeTask = CompositeTask()
        this.preloadGroup = preloadGroup

        val atlasId = UiAtlasTask.selectDpiIndex()
        val uiAtlasTask = UiAtlasTask(rsgl, UiAtlasInfo.getAtlasPath(atlasId), UiAtlasInfo.getAtlasScale(atlasId))
        this.uiAtlasTask = uiAtlasTask
        preloadGroup.add(uiAtlasTask, false, "successive")

        // The task is started before it is added, so the group treats it as running until
        // completePreload calls done().
        var preloadTask = NoOpTask()
        preloadTask.start()
        preloadGroup.add(preloadTask)
        this.preloadTask = preloadTask

        // A known id goes straight to selection. Otherwise a cache-preferring geolocation request
        // is added to the group on the main thread, and its listener continues through
        // onLocationKnown.
        if (locationId != null) {
            glOnLocationKnown(locationId)
        } else {
            PlatformThreads.mainThread().post {
                if (engine.isDestroyed) return@post
                engine.requestBackgroundLocation()

                val locationManager = AppHost.model.location
                val task = GeoLocationRequestTask(locationManager.location)
                task.preferCache = true
                task.onFinishSignal.add(locationListener)
                preloadGroup.add(ThreadSwitchTask(task, "Wallpaper.glPreload(), threadSwitch"), true)
            }
        }

        preloadGroup.add(DpiSettingsHolder.getInstance().getUiDpiSettingsNextTask().createTask())

        preloadGroup.onFinishCallback = this.finishCallback
        // The group's thread controller is captured now, so the group starts on that controller
        // after the main thread has added it to this composite.
        val oldDeferrer = preloadGroup.threadController
        p( "Before glPreloadTask.start()")
        PlatformThreads.mainThread().post {
            p( "Before main/add(glPreloadTask)")
            // If this task has already finished, for example through cancellation, the group is
            // not attached, but it is still started below.
            if (!isFinished) {
                this.add(ThreadSwitchTask(preloadGroup, "glPreload-thread-switch"))
            }
            oldDeferrer.post {
                // Prevents a second start if the group is already running.
                if (!preloadGroup.isRunning) {
                    preloadGroup.start()
                }
            }
        }
    }

    private fun completePreload() {
        ThreadControllerRegistry.current().checkThread()
        var today = engine.glModel.momentModel.day
        // A NaN day date is only reported. Preloading continues.
        if (TimeUtils.isNaN(today.date)) {
            Crashlytics.forwarder.recordException(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }
        // Needs preloadLandscapeId, which onLocationKnown sets, or it throws.
        preloadLandscape()
        (this.preloadTask ?: throw IllegalStateException("Required value was null.")).done()
    }

    private fun onHostReady() {
        hostReady = true
        engine.unregisterCallbacks()

        // With a stored last location, "#home" becomes known at once, and this.locationId is set
        // before it is read on the next line.
        if (AppHost.model.location.lastLocation != null) {
            onLocationKnown("#home")
        }
        val locationId = locationId
        // If the GL context is not ready yet, onGlSurfaceCreated starts the GL setup instead. Both
        // paths check glAfterHostReadyCalled.
        if (engine.view.renderer.isContextCreated()) {
            engine.glThread.enqueue {
                if (engine.isDestroyed) return@enqueue
                if (glAfterHostReadyCalled) return@enqueue
                glAfterHostReady2(locationId)
            }
        }

        PlatformThreads.mainThread().post {
            engine.controller.afterHostReady()
        }

        hostReadyTask.done()
    }

    private fun onLocationKnown(locationId: String) {
        p( "WallpaperPreloadTask.onLocationKnown(), locationId=$locationId")
        val landscapeManager = YoModel.landscapeManager
        var landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        // For "#random", seeCurrent() is called on the random controller before the id is
        // resolved.
        if (landscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }
        // The resolved id is updated even when the location id is unchanged and the method returns
        // early below.
        preloadLandscapeId = landscapeManager.resolveLandscapeIdOrNull(landscapeId)
        if (this.locationId == locationId) return
        this.locationId = locationId
        // Before the renderer is initialized, glPreload picks up the id through glAfterHostReady2
        // instead.
        if (engine.view.renderer.isInitialized()) {
            engine.glThread.enqueue {
                if (engine.isDestroyed) return@enqueue
                var preloadTask = this@WallpaperPreloadTask.preloadTask
                // Null means glPreload has not run yet or the task was cancelled.
                if (preloadTask == null) return@enqueue
                glOnLocationKnown(locationId)
            }
        }
    }

    private fun preloadLandscape() {
        val landscapeContext = engine.getLandscapeContext()
        val landscapeId = preloadLandscapeId ?: throw IllegalStateException("preloadLandscapeId is null")
        p( "Wallpaper.preloadLandscape(), landscapeId=$landscapeId")
        val landscapeTask = LandscapeFactory.create(landscapeContext, landscapeId)
        landscapeTask.onFinishCallback = FinishCallback { event ->
            p( "Wallpaper, LandscapeLoadTask.onFinish()")
            val locationTask = this@WallpaperPreloadTask.locationTask ?: throw IllegalStateException("Required value was null.")
            // Releases the location latch only once and then clears it.
            if (locationTask.isFinished) return@FinishCallback
            locationTask.done()
            this@WallpaperPreloadTask.locationTask = null
        }
        val landscapeContainer = engine.view.stage.content.landscapeContainer
        // The visible landscape container is pointed at the context's location on the main thread.
        if (landscapeContainer != null) {
            val location = landscapeContext.location.id ?: throw IllegalStateException("Required value was null.")
            PlatformThreads.mainThread().post {
                if (engine.isDestroyed) return@post
                landscapeContainer.setLocationId(location)
            }
        }
        landscapeLoadTask = landscapeTask
        landscapeTask.start()
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // On cancel, a landscape load that is still running is cancelled on the GL thread, where
        // it was started.
        if (isCancelled) {
            preloadTask = null
            if (engine.view.renderer.isContextCreated()) {
                engine.glThread.post {
                    val landscapeLoadTask = landscapeLoadTask
                    if (landscapeLoadTask != null) {
                        if (landscapeLoadTask.isRunning) {
                            landscapeLoadTask.cancel()
                        }
                        this@WallpaperPreloadTask.landscapeLoadTask = null
                    }
                }
            }
        }
    }

    override fun doInit() {
        p( "WallpaperPreloadTask.doInit(), engine=$engine")
        // Two started latches keep this composite open until host loading and surface creation
        // have both been reported.
        hostReadyTask = NoOpTask()
        add(hostReadyTask)

        val surfaceCreatedTask = NoOpTask()
        surfaceCreatedTask.name = "Surface Created"
        surfaceCreatedTask.start()
        add(surfaceCreatedTask)
        this.surfaceCreatedTask = surfaceCreatedTask

        hostReadyTask.start()
        AppHost.load(object : RunnableCallback {
            override fun run() {
                // A cancelled task ignores a host load that completes late.
                if (isCancelled) return
                onHostReady()
            }
        })
    }

    fun onGlSurfaceCreated() {
        // A null latch means the surface was already reported once.
        if (surfaceCreatedTask == null) {
            severe("App.onGLSurfaceCreated() called for the second time")
            return
        }
        if (isCancelled) return
        surfaceCreatedTask?.done()
        surfaceCreatedTask = null
        val locationId = locationId
        engine.glThread.post {
            if (isCancelled) return@post
            // If the host is not ready, onHostReady enqueues the GL setup itself.
            if (!hostReady) return@post
            if (glAfterHostReadyCalled) return@post
            glAfterHostReady2(locationId)
        }
    }

    private val finishCallback = FinishCallback { event ->

        val preloadGroup = preloadGroup ?: throw IllegalStateException("Required value was null.")
        // The callback is detached first, so it acts at most once for this group.
        preloadGroup.onFinishCallback = null
        if (engine.isDestroyed) return@FinishCallback
        if (event.task.isCancelled) return@FinishCallback

        engine.view.onPreloadFinished()

        val fullScreenParams = HashMap<String, Any>()
        // Logs full screen as the inverse of the windowed test flag.
        fullScreenParams["value"] = PathUtils.formatFlag(!TestButton.windowed.isEnabled())
        val analyticsForwarder = Analytics.forwarder
        analyticsForwarder.logEvent("wallpaper_full_screen", fullScreenParams)

        val darkGlassParams = HashMap<String, Any>()
        darkGlassParams["value"] = TestButton.isDarkGlass().toString()
        analyticsForwarder.logEvent("wallpaper_dark_glass", darkGlassParams)

        val uiAtlasTask = uiAtlasTask ?: throw IllegalStateException("Required value was null.")
        // A missing atlas is fatal. An out-of-memory error is rethrown after crash keys record the
        // source and the current UI dpi id. Any other error becomes an IllegalStateException.
        if (uiAtlasTask.atlas == null) {
            val error = uiAtlasTask.error ?: RsError("error", "Unknown error")
            if ("outOfMemory" == error.id) {
                val crashlyticsForwarder = Crashlytics.forwarder
                crashlyticsForwarder.setStringKey("source", "UiAtlas load error")
                crashlyticsForwarder.setStringKey("uiDpiId", UiDpiIds.allIds()[DpiIdIndex.currentIndex()])
                throw error.cause as OutOfMemoryError
            } else {
                throw IllegalStateException("uiAtlas is null")
            }
        }
        DpiSettingsHolder.getInstance().setUiAtlas(uiAtlasTask.requireAtlas())

        // The atlas task leaves the group once its atlas has been handed to the dpi settings.
        preloadGroup.remove(uiAtlasTask)

        // The landscape task must have been created by preloadLandscape before the group could
        // finish, because the location latch waits for it.
        val landscapeLoadTask = landscapeLoadTask ?: throw IllegalStateException("Required value was null.")
        landscape = landscapeLoadTask.landscape
        this@WallpaperPreloadTask.landscapeLoadTask = null

        // Runs only after the scene, atlas and landscape are all ready.
        engine.startLandscape()
    }

}
