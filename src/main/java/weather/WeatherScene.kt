/*
 * Base for timer-driven scene scripts that share one loading sequence. start selects a fixed
 * location on the main thread, and its completion calls startLoading, which runs the subclass's
 * loadScene. Inside loadScene, subclasses use loadLandscape and loadCurrentAndForecast. When its
 * callback fires, several deferred passes run before startTime is stamped and the script is set
 * running. Views and models are read through the controller's window on each access, and weather
 * JSON from the assets is time-shifted and applied to the location controller with a full delta.
 */
package weather

import app.hud.LandscapeHud
import app.landscape.download.Landscape
import app.location.LocationController
import app.moment.weather.LocationModel
import app.window.LandscapeWindow
import geometry.Platform
import rs.core.event.EventSignal2
import rs.core.json.JsonDiskLoadTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController
import script.TimerScript
import app.time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil

abstract class WeatherScene(protected var controller: SceneController): TimerScript() {
    val window: LandscapeWindow get() = controller.window
    val hostView: LandscapeHud get() = window.glView.getHud()
    val landscapeView: Landscape get() = hostView.getLandscape()
    val model: LocationController get() = window.getModel().getLocationController()
    val weatherModel: LocationModel get() = window.getModel().getLocationModel()
    /**
     * Time-zone offset of the moment, used to shift the forecast JSON.
     */
    val timeOffset: Float get() = weatherModel.moment.getTimeZone()


    val taskThread: ThreadController get() = window.getGlThreadController()
    /**
     * Stays 0 until the last deferred pass in startLoading, and subclasses measure elapsed
     * animation time from it.
     */
    protected var startTime = 0L
    private var locationName: String? = null
    /**
     * Replaced only when loadLandscape gets a non-null track name.
     */
    private var trackName = "daySwipe"

    private var playEnabled = true

    protected open fun onLoadComplete() {

    }

    protected open fun onLocationApplied() {

    }

    /**
     * The composite runs the callback once, after both tasks finish, while each task applies its
     * own JSON in its own finish callback.
     */
    fun loadCurrentAndForecast(currentName: String, forecastName: String, callback: () -> Unit) {
        val currentTask = createCurrentTask(currentName)
        val forecastTask = createForecastTask(forecastName)
        val group = CompositeTask()
        group.add(currentTask)
        group.add(forecastTask)
        group.setOnFinishCallbackFun {
            callback.invoke()
        }
        group.start()
    }

    protected fun loadLandscape(landscapeId: String, seasonId: String, trackName: String?, callback: () -> Unit) {
        if (trackName != null) {
            this.trackName = trackName
        }
        weatherModel.seasonModel.setSeasonId(seasonId)
        val task = window.openLandscape(landscapeId, true)
        // A null task means no load was started, so the ready check runs at once.
        if (task == null) {
            runWhenReady(callback)
        }
        else {
            task.onFinishSignal.addOnce({e: TaskEvent -> onSceneLoaded(e, callback)})
        }
    }

    fun setPlayEnabled(value: Boolean) {
        playEnabled = value
    }

    fun setLocationName(value: String?) {
        locationName = value
    }

    override fun start() {
        super.start()
        // The script is kept from running until the final deferred pass in startLoading sets it
        // running again.
        setRunning(false)
        val location = weatherModel.location
        Platform.mainThread().execute {
            // Loading starts from the selection callback. The renaming below follows the call
            // within the same main-thread task.
            location.selectLocation("2640729"){
                startLoading()
            }
            val name = locationName
            if (name != null) {
                // The display name comes from the controller's locale, keyed by this scene's
                // location name.
                val localName = controller.localeInfo.getCityNameForShot(name)
                val info = location.requireMainInfo()
                info.setName(localName)
                val locationManager = YoModel.locationManager
                locationManager.invalidateAll()
                locationManager.commit()
            }
            onLocationApplied()
        }
    }

    private fun onSceneLoaded(e: TaskEvent, callback: (() -> Unit)?) {
        runWhenReady(callback)
    }

    private fun runWhenReady(callback: (() -> Unit)?) {
        // Cancels any running HUD animation before the scene takes over.
        hostView.getController().getAnimator().cancel()
        // If content is still pending, a one-shot listener removes itself on the first ready
        // event, so finishLoad runs only once.
        if (landscapeView.isContentPending()) {
            // Finish only once the landscape content is ready
            landscapeView.onContentReady.add(object: EventSignal2 {
                override fun onEvent() {
                    landscapeView.onContentReady.remove(this)
                    finishLoad(callback)
                }
            })
            return
        }
        finishLoad(callback)
    }

    private fun finishLoad(callback: (() -> Unit)?) {
        // Scenes that disable play, as VillageScene does, skip the default track and start their
        // own.
        if (playEnabled) {
            landscapeView.playTrack(trackName)
        }
        onLoadComplete()
        if (callback != null) {
            callback.invoke()
        }
    }

    fun createCurrentTask(name: String): JsonDiskLoadTask {
        val task = JsonDiskLoadTask("assets://weather/" + name + ".js")
        task.setOnFinishCallbackFun (::applyCurrentLoad)
        return task
    }

    fun createForecastTask(name: String): JsonDiskLoadTask {
        val task = JsonDiskLoadTask("assets://weather/" + name + ".js")
        task.setOnFinishCallbackFun(::applyForecastLoad)
        return task
    }

    private fun startLoading() {
        loadScene {
            // Let several deferred passes run before the scene starts playing
            val deferrer = taskThread.deferrer
            deferrer.scheduleFlush()
            deferrer.post {
                deferrer.scheduleFlush()
                deferrer.post {
                    deferrer.post {
                        deferrer.post {
                            deferrer.post {
                                this.startTime = Platform.currentTimeMs()
                                setRunning(true)
                            }
                        }
                    }
                }
            }
        }
    }

    protected abstract fun loadScene(callback: () -> Unit);

    private fun applyCurrentLoad(e: TaskEvent) {
        val task = e.task as JsonDiskLoadTask
        var json = task.getJson() ?: throw IllegalStateException("Required value was null.")
        // Rebases the current weather onto TimeUtils.getNow(), which VillageScene pins during
        // loadScene.
        json = DebugWeatherUtil.adjustCurrentDomStartTime(json, TimeUtils.getNow())
        model.loader.current.applyJson(json)
        // Marks the whole delta as changed before publishing, so every listener refreshes.
        model.getPendingDelta().all = true
        model.publishDelta()
    }

    private fun applyForecastLoad(e: TaskEvent) {
        val task = e.task as JsonDiskLoadTask
        var json = task.getJson() ?: throw IllegalStateException("Required value was null.")
        // The forecast is shifted by the moment's time-zone offset rather than by the current
        // time.
        json = DebugWeatherUtil.adjustForecastDomStartTime(json, timeOffset)
        model.loader.forecast.applyForecastJson(json)
        model.getPendingDelta().all = true
        model.publishDelta()
    }
}
