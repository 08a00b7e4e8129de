package yo.lib.mp.gl.landscape.context

import app.forecast.LevelMapper
import app.forecast.WeatherModel
import rs.core.event.EventSignal

/**
 * The weather that a landscape shows, taken from the location's current weather: the wind and the
 * wind's level (see [LevelMapper], over a range of 0 to 20 m/s), and whether it rains or snows. onChange fires when it is set.
 */
class ContextWeather {
    class Level {
        @JvmField
        var value = Double.NaN
    }

    class Current {
        val level = Level()
        var windSpeed = Float.NaN
        /** Gust speed, m/s; NaN while no gust is reported. */
        var gustSpeed = Float.NaN
        /** Precipitation mode, as [WeatherModel.precipitation]. */
        var precipitation: String? = null
    }

    val onChange = EventSignal<Any?>()
    private val current = Current()

    fun getCurrent(): Current = current

    /** Good weather for being outdoors: nothing falls from the sky. */
    fun isGood(): Boolean = current.precipitation == null || current.precipitation == "no"

    fun setWeather(weather: WeatherModel) {
        current.windSpeed = weather.windSpeed
        current.precipitation = weather.precipitation
        current.level.value = if (weather.windSpeed.isNaN()) Double.NaN else LevelMapper.INSTANCE.toLevel(weather.windSpeed / 20f).toDouble()
        onChange.dispatch(null)
    }
}
