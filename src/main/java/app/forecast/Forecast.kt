package app.forecast

import app.json.upload.JsonHelper
import app.time.TimeUtils
import kotlinx.serialization.json.JsonObject
import weather.Conditions

/**
 * A forecast as the server sends it: {"intervals": {"interval": [{"start": ..., "finish": ...,
 * "temperature": {"value": ...}, ...}], "finish": ...}}. An interval without a finish lasts until
 * the next one starts, the last one until the intervals' finish.
 */
class Forecast {
    class Interval(@JvmField val start: Long, @JvmField val finish: Long, @JvmField val weather: WeatherModel)

    @JvmField
    var hasData = false
    val intervals = ArrayList<Interval>()

    fun readJson(json: JsonObject?) {
        intervals.clear()
        current.conditions.clear()
        val intervalsJson = JsonHelper.getObjectAtPath(json, "intervals")
        val array = JsonHelper.getJsonArray(intervalsJson, "interval")
        if (array != null) {
            val lastFinish = TimeUtils.parseTime(JsonHelper.getString(intervalsJson, "finish"))
            val items = array.map { it as JsonObject }.sortedBy { TimeUtils.parseTime(JsonHelper.getString(it, "start")) }
            for ((i, item) in items.withIndex()) {
                val start = TimeUtils.parseTime(JsonHelper.getString(item, "start"))
                var finish = TimeUtils.parseTime(JsonHelper.getString(item, "finish"))
                if (finish == 0L) {
                    finish = if (i + 1 < items.size) TimeUtils.parseTime(JsonHelper.getString(items[i + 1], "start")) else lastFinish
                }
                intervals.add(Interval(start, finish, WeatherModel().also { it.readValues(item) }))
                if (TimeUtils.now() in start until finish) current.conditions.readJson(item, intervals.last().weather)
            }
        }
        hasData = intervals.isNotEmpty()
        uvIndex.read(current.conditions.weather)
    }

    /** The interval that holds the time (GMT ms), null outside the forecast. */
    fun findInterval(time: Long): Interval? {
        var low = 0
        var high = intervals.size - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val interval = intervals[mid]
            when {
                time < interval.start -> high = mid - 1
                time >= interval.finish -> low = mid + 1
                else -> return interval
            }
        }
        return null
    }

    /** The conditions now, from the interval that held the present when the forecast was read. */
    class Current {
        @JvmField
        val conditions = Conditions()
    }

    /** The UV index now, rounded; not valid while the present's interval has none. */
    class UvIndex {
        @JvmField
        var value = 0
        private var valid = false

        fun read(weather: WeatherModel?) {
            val index = weather?.uvIndex ?: Float.NaN
            valid = !index.isNaN()
            value = if (valid) Math.round(index) else 0
        }

        fun isValid(): Boolean = valid
    }

    @JvmField
    val current = Current()
    @JvmField
    val uvIndex = UvIndex()
}
