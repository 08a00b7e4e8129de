package forecast

import app.weather.LocationWeather

/**
 * The days of the location's forecast: for each day (GMT) that the forecast's intervals touch, the
 * lowest and highest temperature in them.
 */
class ForecastSource(private val weather: LocationWeather) {
    class Day(val start: Long, val low: Float, val high: Float)

    val onChange get() = weather.getRefreshRequestedEventSignal()

    fun getDays(): List<Day> {
        val days = LinkedHashMap<Long, FloatArray>()
        for (interval in weather.forecast.forecast.intervals) {
            val t = interval.weather.temperature
            if (t.isNaN()) continue
            val range = days.getOrPut(interval.start / DAY_MS) { floatArrayOf(t, t) }
            range[0] = Math.min(range[0], t)
            range[1] = Math.max(range[1], t)
        }
        return days.map { (day, range) -> Day(day * DAY_MS, range[0], range[1]) }
    }

    companion object {
        private const val DAY_MS = 24 * 3600 * 1000L
    }
}
