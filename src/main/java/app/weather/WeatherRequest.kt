package app.weather

import kotlinx.serialization.json.JsonObject
import app.forecast.Forecast
import app.forecast.TaskFactory
import app.forecast.WeatherLoadRequest
import app.forecast.WeatherLoadTask
import app.location.LocationController
import cache.RefreshTask
import cache.WeatherCache
import cache.WeatherRecord
import geometry.Platform
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.task.ChildWrapperTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.task.Task2

/**
 * The forecast of one location: read from the cache whenever the location or the cached record
 * changes, kept fresh by its updater, and the load tasks for it are told on.
 */
class WeatherRequest(private val location: LocationController) {
    @JvmField
    val weatherChanged = EventSignal<Event>()
    @JvmField
    val taskStartEvent = EventSignal<Event>()
    @JvmField
    val forecast = Forecast()
    val updater = WeatherUpdater(location)
    private var disposed = false
    private var loadTask: RefreshTask? = null
    /** An applied forecast answer, that takes over from the cache while it is set. */
    private var appliedJson: JsonObject? = null
    /** When the record shown was downloaded (GMT ms), unset before one is read. */
    var lastUpdateTime = 0L
        private set

    private val cacheListener = EventListener<WeatherCache.WeatherCacheChangeEvent> { e ->
        if (!disposed && e.requestId == REQUEST_ID && e.resolvedId == location.getEffectiveId()) loadCacheRecord()
    }
    private val taskListener = EventListener<ChildWrapperTask> { e ->
        val task = e.task as WeatherLoadTask
        if (!disposed && task.request.requestId == REQUEST_ID && task.resolvedId == location.getEffectiveId()) {
            taskStartEvent.dispatch(ChildWrapperTask(task))
        }
    }

    init {
        updater.setName("forecast/" + location.clientItemId)
        Platform.getMainThread().post {
            TaskFactory.cache.changeSignal.add(cacheListener)
            TaskFactory.newTaskSignal.add(taskListener)
        }
    }

    fun onLocationChange() {
        Platform.getMainThread().assertThread()
        val request = createRequest() ?: return
        loadCacheRecord()
        updater.setRequest(request)
    }

    fun createDownloadTask(manual: Boolean, age: Long, forced: Boolean): Task2 = loadWeatherTask(manual, age, forced)

    fun loadWeatherTask(manual: Boolean, age: Long, forced: Boolean): Task2 {
        Platform.getMainThread().assertThread()
        val group = CompositeTask()
        val request = createRequest() ?: return group
        request.setAge(age)
        request.setForced(forced)
        request.manual = manual
        val task = TaskFactory.findLoadTask(request.locationId, REQUEST_ID, request.providerId, location.loader.thread)
            ?: WeatherLoadTask(request).also { it.setThread(location.loader.thread) }
        group.add(task)
        return group
    }

    fun setRunning(running: Boolean) {
        updater.setRunning(running)
    }

    private fun createRequest(): WeatherLoadRequest? {
        val id = location.getCurrentId() ?: return null
        val request = TaskFactory.createRequest(id, REQUEST_ID)
        request.clientItem = location.clientItem
        return request
    }

    private fun loadCacheRecord() {
        val request = createRequest() ?: return
        val task = RefreshTask(request)
        task.setThread(location.loader.thread)
        task.setOnFinishCallbackFun { if (loadTask === task) applyRecord(task.record) }
        val previous = loadTask
        loadTask = task
        previous?.cancel()
        task.start()
    }

    private fun applyRecord(record: WeatherRecord?) {
        loadTask = null
        if (disposed || appliedJson != null) return
        forecast.readJson(record?.json)
        lastUpdateTime = record?.timestamp ?: 0L
        weatherChanged.dispatch(DeltaEvent(Event.change(), Any()))
    }

    /** Shows the given forecast in place of the server's; null leaves it to the next download. */
    fun setDebugJson(json: JsonObject?) {
        if (json != null) applyForecastJson(json) else appliedJson = null
    }

    /** Shows the forecast of a forecast answer, as a download does. */
    fun applyForecastJson(json: JsonObject) {
        appliedJson = json
        forecast.readJson(json)
        weatherChanged.dispatch(DeltaEvent(Event.change(), Any()))
    }

    fun dispose() {
        disposed = true
        updater.dispose()
        Platform.getMainThread().post {
            loadTask?.cancel()
            TaskFactory.cache.changeSignal.remove(cacheListener)
            TaskFactory.newTaskSignal.remove(taskListener)
        }
    }

    companion object {
        const val REQUEST_ID = "forecast"
    }

    /** Reads the forecast's cache record and applies it when done, like CurrentWeather.CacheLoadTask. */
    class LoadTask(private val host: WeatherRequest) : CompositeTask() {
        private var record: WeatherRecord? = null

        override fun doInit() {
            super.doInit()
            val request = host.createRequest() ?: return
            val task = RefreshTask(request)
            task.setThread(host.location.loader.thread)
            task.setOnFinishCallbackFun { record = task.record }
            add(task)
        }

        override fun doFinish(e: TaskEvent) {
            host.applyRecord(record)
        }
    }

    /** Whether rain or snow is forecast from now on. */
    fun hasPrecipitation(): Boolean {
        val now = System.currentTimeMillis()
        return forecast.intervals.any { it.finish > now && it.weather.precipitation.let { p -> p != null && p != "no" } }
    }
}
