/*
 * Joins one location's current weather and forecast into one source of events. Load tasks that
 * either announces through taskStartEvent are gathered into one shared CompositeTask group, whose
 * start is reported on loadTaskEvent. Change notifications set flags on a pending RefreshFlags
 * object that flushRefresh hands out in one refresh event and then drops. Cache values from
 * setTaskWeatherCacheValue are posted to the location thread before applyWeather dispatches them.
 */
package app.weather

import app.location.LocationController
import app.location.LocationDelta
import data.WeatherData
import geometry.Platform
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.task.CompositeTask
import rs.core.task.ChildWrapperTask as NewTaskEvent
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController

class LocationWeather(private val location: LocationController) {
    private val refreshRequestedEvent: EventSignal<DeltaEvent> = EventSignal<DeltaEvent>()
    private val loadTaskEvent = EventSignal<Event>()
    val weatherChangedEvent = EventSignal<WeatherData?>()
    @JvmField
    var currentWeatherService = CurrentWeather(this.location)
    val current: CurrentWeather get() = currentWeatherService
    @JvmField
    var forecast: app.weather.WeatherRequest = app.weather.WeatherRequest(this.location)
    @JvmField
    var enabled = false
    /**
     * Current and forecast load starts both feed the same load group.
     */
    private val currentLoadListener = EventListener<Event> {
        it as NewTaskEvent
        addLoadTask(it.task)
    }
    private val currentChangedListener: EventListener<Event> = EventListener {
        getPendingRefresh().setCurrentRefresh(true)
        flushRefresh()
    }
    private val forecastLoadListener = EventListener<Event> {
        it as NewTaskEvent
        addLoadTask(it.task)
    }
    private val forecastChangedListener: EventListener<Event> = EventListener {
        getPendingRefresh().forecastRefresh = true
        flushRefresh()
    }
    var currentWeather: WeatherData? = null
        private set
    /** The thread that the location's weather loads and cache reads run on. */
    val thread: ThreadController get() = location.getThread()
    val settings: ThreadController get() = thread

    /**
     * Does nothing when no flags are pending. The pending object is cleared before dispatch, so
     * flags set by listeners during the dispatch go into a new object for the next flush.
     */
    fun flushRefresh() {
        location.getThread().assertThread()
        val data = pendingRefresh ?: return

        val e: DeltaEvent = DeltaEvent(Event.change(), data)
        pendingRefresh = null
        refreshRequestedEvent.dispatch(e)
    }
    var loadGroup: CompositeTask? = null
    private var pendingRefresh: RefreshFlags? = null
    
    init {
        currentWeatherService.taskStartEvent.add(this.currentLoadListener)
        currentWeatherService.weatherChanged.add(this.currentChangedListener)
        forecast.taskStartEvent.add(this.forecastLoadListener)
        forecast.weatherChanged.add(this.forecastChangedListener)
    }

    fun dispose() {
        currentWeatherService.taskStartEvent.remove(this.currentLoadListener)
        currentWeatherService.weatherChanged.remove(this.currentChangedListener)
        currentWeatherService.dispose()
        forecast.taskStartEvent.remove(this.forecastLoadListener)
        forecast.weatherChanged.remove(this.forecastChangedListener)
        forecast.dispose()
        Platform.getMainThread().post { this@LocationWeather.cancelLoad() }
    }

    fun getWeatherChangedEventSignal() = weatherChangedEvent
    fun getRefreshRequestedEventSignal() = refreshRequestedEvent
    fun getRefreshRequestedEvent() = refreshRequestedEvent

    fun getLoadTaskEventSignal() = loadTaskEvent

    /**
     * Runs on the main thread. The group is created on first use and takes further tasks while it
     * runs; a task offered to a finished group is dropped. The group's start dispatches
     * loadTaskEvent, and its finish unhooks both listeners and clears loadGroup, so the next task
     * starts a new group.
     */
    fun addLoadTask(loadTask: Task2) {
        Platform.getMainThread().assertThread()
        var loadGroup = this.loadGroup

        if (loadGroup == null) {
            loadGroup = CompositeTask()
            loadGroup.label = "Location Weather load"
            loadGroup.name = loadGroup.label
            this.loadGroup = loadGroup
        }
        if (loadGroup.isFinished) return

        loadGroup.add(loadTask, true, null)
        if (loadGroup.isRunning) return

        val group = loadGroup
        val onStart: (TaskEvent) -> Unit = { postLoadTask(group) }
        val finishListener = LoadFinishListener(loadGroup, onStart)
        loadGroup.onStartSignal.addCallback(onStart)
        loadGroup.onFinishSignal.subscribe(finishListener)
        loadGroup.start()

    }

    /**
     * Equal data is ignored; otherwise weatherChangedEvent and onChange both get the new value.
     */
    fun applyWeather(weather: WeatherData?) {
        if (currentWeather == weather) return

        currentWeather = weather
        weatherChangedEvent.dispatch(weather)
        onChange.dispatch(core.WeatherState(weather))
    }
    fun refreshWeather(manual: Boolean, age: Long, forced: Boolean) {
        Platform.getMainThread().assertThread()
        this.currentWeatherService.loadWeatherTask(manual, age, forced).start()
        forecast.loadWeatherTask(manual, age, forced).start()
    }

    fun reloadLocation() {
        Platform.getMainThread().assertThread()
        this.currentWeatherService.onLocationChange()
        forecast.onLocationChange()
    }

    /**
     * A change that is only landscape, without includeAll, leaves the weather untouched.
     */
    fun onLocationChanged(params: LocationDelta) {
        Platform.getMainThread().assertThread()
        if (!params.includeAll && params.landscape) return
        this.currentWeatherService.onLocationChange()
        this.forecast.onLocationChange()
    }

    /**
     * Callers may be on any thread; the value is applied on the location thread.
     */
    fun setTaskWeatherCacheValue(weather: WeatherData?) {
        location.getThread().post { applyWeather(weather) }
    }

    fun setWeather(weather: WeatherData?) {
        this.applyWeather(weather)
    }

    /**
     * Creates the flags object on first use; the same object then gathers flags until flushRefresh
     * hands it out.
     */
    fun getPendingRefresh(): RefreshFlags {
        location.getThread().assertThread()
        var data = pendingRefresh
        if (data == null) {
            data = app.weather.RefreshFlags()
        }
        this.pendingRefresh = data
        return data
    }

    private fun postLoadTask(group: CompositeTask) {
        val e = NewTaskEvent(group)
        loadTaskEvent.dispatch(e)
    }

    inner class LoadFinishListener(private val task: CompositeTask, private val callback: (TaskEvent) -> Unit) : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            task.onStartSignal.removeCallback(callback)
            task.onFinishSignal.remove(this)
            this@LocationWeather.loadGroup = null
        }
    }

    /**
     * Posted from dispose to the main thread, where the load group is handled; a group that isn't
     * running is left alone.
     */
    private fun cancelLoad() {
        loadGroup?.let {
            if (it.isRunning) it.cancel()
        }
    }

    /** The shown weather changed. */
    val onChange = EventSignal<core.WeatherState>()

    fun isLoaded(): Boolean = currentWeather != null

    /** Asks for the whole weather to be refreshed at the next [apply]. */
    fun invalidateAll() {
        getPendingRefresh().refreshAll = true
    }

    fun apply() = flushRefresh()
}
