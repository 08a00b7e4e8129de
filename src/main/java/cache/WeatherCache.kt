package cache

import app.json.upload.JsonHelper
import app.options.OptionsStore
import app.reporting.Crashlytics
import app.time.TimeUtils
import geometry.Platform
import rs.core.event.Event
import rs.core.event.EventSignal

/**
 * The downloaded weather records, one per resolved location and request ("2643743/current"). They
 * are kept in memory and in the app database's json map under "weather/<key>", so they outlive the
 * process; each one serves until it expires and a new download replaces it.
 */
class WeatherCache {
    class WeatherCacheChangeEvent(val requestId: String?, val resolvedId: String?) : Event(Event.change())

    /** Dispatched on the main thread after a record is put. */
    val changeSignal = EventSignal<WeatherCacheChangeEvent>()
    private val records = HashMap<String, WeatherRecord>()
    private val latest = HashMap<String, WeatherRecord>()

    /** The record for the key, from memory or else from the database; null if none. */
    @Synchronized
    fun find(key: String): WeatherRecord? {
        records[key]?.let { return it }
        val row = try {
            OptionsStore.INSTANCE.options.jsonMapQueries.getJsonMap(PREFIX + key).executeAsOneOrNull()
        } catch (e: Exception) {
            Crashlytics.recordException(e)
            null
        } ?: return null
        val record = WeatherRecord.fromJson(JsonHelper.parseJsonObject(row.json))
        records[key] = record
        return record
    }

    fun put(record: WeatherRecord) {
        val key = record.cacheKey
        synchronized(this) {
            records[key] = record
            latest[record.requestId ?: ""] = record
        }
        OptionsStore.INSTANCE.options.jsonMapQueries.insertJsonMap(PREFIX + key, JsonHelper.encodeElement(record.writeJson()))
        Platform.getMainThread().post { changeSignal.dispatch(WeatherCacheChangeEvent(record.requestId, record.locationId)) }
    }

    /** The record put last for the request, whatever its location. */
    @Synchronized
    fun findLatest(requestId: String): WeatherRecord? = latest[requestId]

    /** Drops the records downloaded more than [maxAgeMs] ago, from memory and the database; returns how many. */
    fun purge(maxAgeMs: Long): Int {
        val queries = OptionsStore.INSTANCE.options.jsonMapQueries
        val now = TimeUtils.nowGmt()
        var count = 0
        for (row in queries.getJsonMapsByPrefix(PREFIX)) {
            val record = WeatherRecord.fromJson(JsonHelper.parseJsonObject(row.json))
            if (now - record.timestamp < maxAgeMs) continue
            synchronized(this) {
                records.remove(row.id.substring(PREFIX.length))
                latest.values.removeAll { it.cacheKey == record.cacheKey }
            }
            queries.deleteJsonMap(row.id)
            count++
        }
        return count
    }

    companion object {
        const val PREFIX = "weather/"
    }
}
