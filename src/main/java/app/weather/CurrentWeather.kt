/*
 * Keeps one location's current-conditions weather model in step with the shared weather cache,
 * METAR data and download tasks. Its TaskFactory listeners are added on the main thread after
 * construction and removed after dispose. Cache records are read by CacheLoadTask on the loader
 * thread and applied on the location's worker thread, which then dispatches weatherChanged.
 * Applying a record also arms a one-shot timer that sets isExpired once the data passes its
 * refresh period. While metarJson is set, cache reads no longer replace the model.
 */
package app.weather

import app.forecast.TaskFactory
import app.forecast.WeatherLoadRequest
import app.forecast.WeatherLoadTask
import app.forecast.WeatherModel
import app.location.LocationController
import cache.RefreshTask
import cache.WeatherCache
import cache.WeatherCacheRecord
import cache.WeatherRecord
import geometry.Platform
import kotlinx.serialization.json.JsonObject
import meta.WeatherMeta
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.ChildWrapperTask as NewTaskEvent
import rs.core.task.Task2
import rs.core.task.TaskEvent
import timer.RsTimer
import app.time.TimeUtils

class CurrentWeather(private val location: LocationController) {
    private val worker = location.getThread()
    private val timer = RsTimer(1000, 1)
    /**
     * The cache read in flight; a newer loadCacheRecord cancels it, so only the latest read is
     * applied.
     */
    private var loadTask: CacheLoadTask? = null
    var provider: String? = null
        private set
    private var disposed = false
    private var units: String? = null
    private var active = false
    private var refreshRate: Long = 0
    /**
     * JSON from METAR or applyJson; while non-null, cache reads are skipped and their results
     * dropped.
     */
    private var metarJson: JsonObject? = null
    private var expired = false
    @JvmField
    var slowUpdates = false
    @JvmField
    var weatherChanged = EventSignal<Event>()
    @JvmField
    var taskStartEvent = EventSignal<Event>()
    @JvmField
    var weather = WeatherModel()
    @JvmField
    var recordTime: Long = 0
    val lastUpdateTime: Long get() = recordTime
    var forecast: WeatherMeta? = WeatherMeta()
        private set
    val updater: app.weather.WeatherUpdater
    private val timerListener: EventListener<RsTimer> = EventListener {
        isExpired = true
    }

    /**
     * Reads this location's cache record through a RefreshTask on the loader thread. The record is
     * cloned when that task finishes, then applied when this composite finishes.
     */
    class CacheLoadTask(private val host: CurrentWeather) : CompositeTask() {
        private var record: WeatherRecord? = null

        override fun doInit() {
            super.doInit()
            // With no effective id this throws IllegalStateException before any refresh task is
            // queued.
            checkNotNull(host.location.getEffectiveId())
            // No child is added here, so the task finishes with a null record, which doFinish
            // ignores anyway.
            if (host.metarJson != null) return
            val req = host.createRequest()
            val task = RefreshTask(req)
            task.setThread(host.location.loader.thread)
            task.setOnFinishCallbackFun {
                record = task.record?.clone() as WeatherRecord?
            }
            this.add(task)
        }

        override fun doFinish(e: TaskEvent) {
            // METAR data may have arrived while the refresh ran, so the check is made again here
            // to keep the cache from overwriting it. A cancelled load, replaced by a newer one,
            // applies nothing.
            if (isCancelled || host.metarJson != null) return

            host.applyCacheRecord(record)
        }
    }

    private val locationListener: EventListener<Event> = EventListener { e -> this@CurrentWeather.onLoadTaskStarted(e) }
    private val cacheListener: EventListener<WeatherCache.WeatherCacheChangeEvent> = EventListener { e ->
        log("CurrentWeather.onCacheWeatherChange(), clientItem=" + this@CurrentWeather.location.clientItem + ", resolvedId=" + this@CurrentWeather.location.getEffectiveId())
        this@CurrentWeather.onCacheWeatherChange(e)
    }
    private val refreshListener: EventListener<Any?> = EventListener { this@CurrentWeather.refresh() }
    
    init {
        this.updater = app.weather.WeatherUpdater(this.location)
        this.timer.onTick.add(this.timerListener)
        val name = "current/" + this.location.clientItemId
        this.updater.setName(name)
        Platform.getMainThread().post { subscribe(this@CurrentWeather) }
    }

    /**
     * Reads and writes must run on the worker thread. Setting the value it already has dispatches
     * nothing; a real change dispatches weatherChanged.
     */
    var isExpired: Boolean
        get() {
            worker.assertThread()
            return expired
        }
        set(value) {
            worker.assertThread()
            if (expired == value) return

            expired = value
            val event: DeltaEvent = DeltaEvent(Event.change(), Any())
            weatherChanged.dispatch(event)
        }

    /**
     * The weather data goes to the loader at once on the calling thread, while the model is
     * updated later on the worker thread. A null record clears the model but still dispatches
     * weatherChanged. Nothing is applied after dispose.
     */
    private fun applyCacheRecord(record: WeatherRecord?) {
        val item = this.location.clientItem
        val locationId = record?.locationId
        val have = record?.weather?.have
        log("CurrentWeather, clientItem=" + item + ", record.locationId=" + locationId + ", record.weather.have=" + have)
        this.location.loader.setTaskWeatherCacheValue(record?.createWeatherData())
        this.worker.post {
            if (this.disposed) return@post
            if (record == null) {
                this.weather.clear()
            } else {
                this.provider = record.weather.provider
                this.weather.assign(record.weather)
                val error = record.error
                if (error != null) {
                    this.weather.setError(error)
                }
                this.weather.notifyChange()
                this.forecast = record.weather.forecast
                this.recordTime = record.timestamp
                this.scheduleRefresh()
            }
            val msg = "CurrentWeather.mainCacheRecordReady(), " + "weather updated, location=" + this.location.getLocationId()
            log(msg)
            val event: DeltaEvent = DeltaEvent(Event.change(), Any())
            this.weatherChanged.dispatch(event)
        }
    }

    /** Shows the given answer in place of the server's; null leaves the weather to the next download. */
    fun setDebugJson(json: JsonObject?) {
        if (json != null) applyJson(json) else metarJson = null
    }

    /** Shows the weather of a current-weather answer, as a download does; like METAR data, it takes over from the cache. */
    fun applyJson(json: JsonObject) {
        metarJson = json
        weather.readJson(json)
        weather.notifyChange()
        weatherChanged.dispatch(DeltaEvent(Event.change(), Any()))
    }

    fun hasWeather(): Boolean {
        val weather: WeatherModel = this.weather
        return weather.have
    }

    private fun applyCacheRecordLater(record: WeatherRecord?) {
        this.applyCacheRecord(record)
    }

    /**
     * Clears the expired flag and re-arms the timer for the time left in the refresh period: 3
     * hours, 8 with slowUpdates, or 80 minutes for a PWS or MADIS station. Unset or future update
     * times leave the timer stopped. Example: a 3-hour period and data 1 hour old give 10,800,000
     * − 3,600,000 = 7,200,000 ms, so the timer fires after 7,201,000 ms.
     */
    private fun scheduleRefresh() {
        worker.assertThread()
        isExpired = false
        timer.stop()
        val time: Long = this.weather.updateTime.value
        if (TimeUtils.isUnset(time)) return
        val age = ((TimeUtils.now() - time) / 1000f).toLong()
        if (age < 0) return
        var r = if (slowUpdates) 8 * 60 * 60L else 3 * 60 * 60L
        val station = location.getMainInfo()?.getStationInfo()
        if (station != null && station.isPwsOrMadis()) r = 80 * 60L
        var toExpire = r * 1000 - age * 1000 //millisec
        if (toExpire < 0) {
            // already expired
            isExpired = true
            return
        }
        timer.setDelay(toExpire + 1000)
        timer.setRepeatCount(1)
        timer.start()
    }
    /**
     * Runs on the main thread. The event counts as this location's only for request id "current"
     * and when either the effective id or the fetched record's location id equals the event's
     * resolved id; only then is the cache reread.
     */
    private fun onCacheWeatherChange(e: Event) {
        Platform.getMainThread().assertThread()
        val event = e as WeatherCache.WeatherCacheChangeEvent
        val requestId = event.requestId
        if (this.disposed) return
        // The cache reread builds a request, which needs a current id.
        if (this.location.getCurrentId() == null) {
            // skip cache event
            return

        }
        val resolvedId = this.location.getEffectiveId()
        TaskFactory.requestCacheRecord("current") { record: WeatherCacheRecord? ->
            val isMyRequest = requestId == "current" && (resolvedId == event.resolvedId || record?.locationId == event.resolvedId)
            log("CurrentWeather.weatherChange(), isMyRequest=" + isMyRequest + ", resolvedId=" + resolvedId + ", e.resolvedId=" + event.resolvedId + ", transientId=" + record?.locationId + ", requestId=" + requestId)
            if (isMyRequest) {
                this.loadCacheRecord()
            }
        }

    }

    /**
     * Passes on through taskStartEvent only load tasks for this location's effective id, request
     * id "current" and the provider TaskFactory resolves for that id. The event must be a
     * NewTaskEvent carrying a WeatherLoadTask, or the casts throw.
     */
    private fun onLoadTaskStarted(e: Event) {
        Platform.getMainThread().assertThread()
        if (this.disposed) return
        if (this.location.getCurrentId() == null) {
            return

        }
        e as NewTaskEvent
        val task = e.task as WeatherLoadTask
        val request = task.request
        val requestId = request.requestId
        val service = request.providerId

        val resolvedId = this.location.getEffectiveId()

        if (task.resolvedId != resolvedId) return
        if (requestId != "current") return

        val serviceId = TaskFactory.resolveProviderId(resolvedId, "current")

        if (service == serviceId) {
            val event = NewTaskEvent(task)
            taskStartEvent.dispatch(event)
        }
    }

    fun createDownloadTask(manual: Boolean, age: Long, forced: Boolean): Task2 = loadWeatherTask(manual, age, forced)

    /**
     * Reuses a load task TaskFactory already has for the same location, request id, provider and
     * loader thread; only a newly built task gets this call's age, forced and manual settings.
     * Each call returns a fresh group around that task, which the caller must start.
     */
    fun loadWeatherTask(manual: Boolean, age: Long, forced: Boolean): Task2 {
        Platform.getMainThread().assertThread()
        val req = this.createRequest()
        req.setAge(age)
        req.setForced(forced)
        req.manual = manual
        val requestId = "current"
        val service = req.providerId
        var task: WeatherLoadTask? = TaskFactory.findLoadTask(req.locationId, requestId, service, this.location.loader.thread)
        if (task == null) {
            log("CurrentWeather.loadWeatherTask(), new task")

            task = WeatherLoadTask(req)
            task.setThread(this.location.loader.thread)
        } else {
            if (manual) log("CurrentWeather, manual weather update skipped because the task is already running, request=" + req)
            log("CurrentWeather.loadWeatherTask(), existing task picked")

        }
        val group = CompositeTask()
        group.add(task)
        return group
    }
    /**
     * createRequest runs first, so a missing current id throws before the cache read is queued.
     */
    fun onLocationChange() {
        val info = location.getMainInfo()

        log("CurrentWeather.locationChange(), name=" + info?.getName())
        Platform.getMainThread().assertThread()
        val req = this.createRequest()
        this.loadCacheRecord()
        this.updater.setRequest(req)
    }

    fun setActive(active: Boolean) {
        worker.assertThread()
        if (this.active == active) return

        this.active = active
        updater.setRunning(active)
    }

    /**
     * Stores the JSON, which from then on keeps cache reads from replacing the model, and applies
     * it as a record built with "current" and "metar". The same JSON as before is ignored.
     * Applying is posted to the main thread and from there to the worker thread.
     */
    fun setMetarJson(json: JsonObject?) {
        if (metarJson == json) return

        metarJson = json

        val record = WeatherRecord(location.requireMainInfo().getId(), "current", "metar")
        record.readJson(json)
        Platform.getMainThread().post {
            this@CurrentWeather.applyCacheRecordLater(record)
        }
    }

    fun getMetarJson(): JsonObject? {
        return metarJson
    }

    /**
     * Without a current id the call returns before storing the rate, so the rate is not kept for
     * later requests.
     */
    fun setRefreshRate(rate: Long) {
        if (refreshRate == rate) return
        if (location.getCurrentId() == null) return

        refreshRate = rate
        val req = this.createRequest()
        updater.setRequest(req)
    }

    /**
     * Units are stored even without a current id, so later requests use them; with an id, the
     * cache is reread and the updater gets a request in the new units.
     */
    fun setUnits(units: String?) {
        Platform.getMainThread().assertThread()
        if (this.units == units) return

        this.units = units
        if (location.getCurrentId() == null) return
        this.loadCacheRecord()
        val req = this.createRequest()
        updater.setRequest(req)
    }

    /**
     * Throws IllegalStateException when the location has no current id.
     */
    fun createRequest(): WeatherLoadRequest {
        Platform.getMainThread().assertThread()
        val currentId = location.getCurrentId() ?: throw IllegalStateException("locationId is null")
        val requestId = "current"
        val req: WeatherLoadRequest = TaskFactory.createRequest(currentId, requestId, units)
        req.refreshRate = refreshRate
        req.clientItem = this.location.clientItem
        return req
    }

    /**
     * The disposed flag makes work already posted by applyCacheRecord return early. Unsubscribing
     * is posted to the main thread, where subscribing ran.
     */
    fun dispose() {
        worker.assertThread()
        this.disposed = true
        this.timer.stop()
        this.timer.onTick.remove(this.timerListener)
        this.updater.dispose()
        Platform.getMainThread().post { unsubscribe(this@CurrentWeather) }
    }

    /**
     * Runs on TaskFactory.onRefresh: rereads the cache, starts a download with age -1 that is
     * neither manual nor forced, and gives the updater a fresh request.
     */
    private fun refresh() {
        Platform.getMainThread().assertThread()
        if (this.location.getCurrentId() == null) return

        val req = this.createRequest()
        this.loadCacheRecord()
        this.loadWeatherTask(false, -1, false).start()
        this.updater.setRequest(req)
    }

    /**
     * Cancelling the previous task makes its doFinish return early, so only the newest read
     * reaches applyCacheRecord.
     */
    private fun loadCacheRecord() {
        log("CurrentWeather.loadCacheRecord(), location=" + location.getMainInfo()?.getName() + ", clientItem=" + location.clientItem)
        Platform.getMainThread().assertThread()
        val task = CacheLoadTask(this)
        task.setOnFinishCallbackFun { clearLoadTask(it) }
        this.loadTask?.cancel()
        this.loadTask = task
        task.start()
    }

    private fun clearLoadTask(e: TaskEvent) {
        this.loadTask = null
    }

    fun getUpdateTime(): Long {
        return weather.updateTime.value
    }

    override fun toString(): String {
        val msg = ("provider=" + this.provider
        + "\nexpired=" + this.isExpired
        + "\n" + this.weather)
        return msg
    }

    companion object {
        private fun subscribe(owner: CurrentWeather) {
            TaskFactory.newTaskSignal.add(owner.locationListener)
            TaskFactory.cache.changeSignal.add(owner.cacheListener)
            TaskFactory.onRefresh.add(owner.refreshListener)
        }

        /**
         * Also cancels a pending cache read so it cannot apply after dispose.
         */
        private fun unsubscribe(owner: CurrentWeather) {
            owner.loadTask?.cancel()
            owner.loadTask = null
            TaskFactory.newTaskSignal.remove(owner.locationListener)
            TaskFactory.cache.changeSignal.remove(owner.cacheListener)
            TaskFactory.onRefresh.remove(owner.refreshListener)
        }
    }
}
