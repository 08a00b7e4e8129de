package app.forecast

import app.location.LocationInfoCache
import app.net.Domains
import cache.WeatherCache
import cache.WeatherCacheRecord
import components.AppComponents
import geometry.Platform
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventSignal
import rs.core.task.ChildWrapperTask
import rs.core.thread.ThreadController
import server.ServerConfig
import server.ServerUrl
import java.net.URLEncoder

/**
 * The hub of weather loading: it makes the requests, knows the load tasks that run, tells who
 * listens when one starts, and holds the weather cache. It also holds the weather settings that
 * options.json keeps under "weather": they are read at load and written back unchanged at every
 * save.
 */
object TaskFactory {
    @JvmField
    var debug = false

    /** Dispatched when a weather setting changes, so the options get saved. */
    val onChange = EventSignal<Any?>()

    /** Dispatched (with a [ChildWrapperTask] around it) when a load task starts. */
    val newTaskSignal = EventSignal<ChildWrapperTask>()
    val onStart: EventSignal<ChildWrapperTask> get() = newTaskSignal

    /** Asks every shown weather to load again. */
    val onRefresh = EventSignal<Any?>()

    val cache = WeatherCache()

    /** The weather settings, whose onChange tells of a change. */
    val settings: TaskFactory get() = this

    private val running = ArrayList<WeatherLoadTask>()
    private var settingsJson: JsonObject? = null

    fun getInstance(): TaskFactory = this

    fun readJson(json: JsonObject?) {
        settingsJson = json
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        settingsJson?.let { parent.putAll(it) }
    }

    /** The provider that the location asks for the request; null means the server's default. */
    fun resolveProviderId(resolvedId: String?, requestId: String): String? =
        LocationInfoCache.findInfo(resolvedId)?.getProviderId(requestId)

    fun createRequest(locationId: String, requestId: String, units: String? = null): WeatherLoadRequest {
        val request = WeatherLoadRequest(locationId, requestId)
        request.units = units
        val resolvedId = request.resolvedId
        request.providerId = resolveProviderId(resolvedId, requestId)
        if (requestId == "current") request.stationId = LocationInfoCache.findInfo(resolvedId)?.getStationInfo()?.id
        return request
    }

    fun createTask(locationId: String, requestId: String): WeatherLoadRequest = createRequest(locationId, requestId)

    /** The weather server's url for the request, of the place [resolvedId]. */
    fun buildUrl(request: WeatherLoadRequest, resolvedId: String): String {
        val sb = StringBuilder(Domains.scheme() + "api." + ServerConfig.getDomain() + "/weather?v=" + ServerUrl.apiVersion)
        sb.append("&request=").append(request.requestId)
        sb.append("&location=").append(encode(resolvedId))
        request.providerId?.let { sb.append("&provider=").append(encode(it)) }
        request.stationId?.let { sb.append("&station=").append(encode(it)) }
        request.units?.let { sb.append("&units=").append(encode(it)) }
        sb.append(ServerUrl.commonParams())
        return sb.toString()
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /** A load that runs for the location and the request id (or cache key), from the provider. */
    @Synchronized
    fun findLoadTask(locationId: String?, key: String, providerId: String?, thread: ThreadController?): WeatherLoadTask? {
        val resolvedId = AppComponents.locationManager.resolveId(locationId) ?: locationId
        return running.firstOrNull {
            val request = it.request
            it.resolvedId == resolvedId && (request.requestId == key || it.resolvedId + "/" + request.requestId == key) &&
                request.providerId == providerId && (thread == null || it.threadController == thread) && !it.isFinished
        }
    }

    fun findRunningTask(locationId: String?, key: String, providerId: String?, thread: ThreadController?): WeatherLoadTask? =
        findLoadTask(locationId, key, providerId, thread)

    /** Whether a load for the location and request already runs. */
    fun isLoadPending(locationId: String, requestId: String, key: String, anyProvider: Boolean): Boolean = synchronized(this) {
        val resolvedId = AppComponents.locationManager.resolveId(locationId) ?: locationId
        val providerId = resolveProviderId(resolvedId, requestId)
        running.any { (it.request.requestId == requestId && it.resolvedId + "/" + requestId == key) && it.resolvedId == resolvedId && (anyProvider || it.request.providerId == providerId) }
    }

    /** The cached record for the cache key, handed on the main thread. */
    fun findBestTransientRecord(cacheKey: String, callback: (WeatherCacheRecord?) -> Unit) {
        val record = cache.find(cacheKey)
        Platform.getMainThread().post { callback(record) }
    }

    /** The best record of the home location for the request ("current" or "forecast"). */
    fun findBestTransientWeatherRecord(requestId: String, callback: (WeatherCacheRecord?) -> Unit) =
        findBestTransientRecord(WeatherLoadRequest("#home", requestId).cacheKey, callback)

    /** The record put last for the request. */
    fun requestCacheRecord(requestId: String, callback: (WeatherCacheRecord?) -> Unit) {
        val record = cache.findLatest(requestId)
        Platform.getMainThread().post { callback(record) }
    }

    /** Whether the cache holds a fresh answer from the provider, or (when [orLoading]) a load for it already runs. */
    fun isCurrent(locationId: String, requestId: String, providerId: String?, orLoading: Boolean): Boolean {
        val request = createRequest(locationId, requestId)
        val record = cache.find(request.cacheKey)
        if (record != null && record.isFresh && record.getProviderId() == (providerId ?: "")) return true
        return orLoading && findLoadTask(locationId, requestId, providerId, null) != null
    }

    internal fun onTaskStart(task: WeatherLoadTask) {
        synchronized(this) { running.add(task) }
        Platform.getMainThread().post { newTaskSignal.dispatch(ChildWrapperTask(task)) }
    }

    @Synchronized
    internal fun onTaskFinish(task: WeatherLoadTask) {
        running.remove(task)
    }
}
