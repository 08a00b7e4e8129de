package yo.lib.mp.gl.landscape.context

import app.forecast.LevelMapper
import app.forecast.WeatherModel
import rs.core.event.EventSignal

/**
 * The weather that a landscape shows, taken from the location's current weather: the wind and the
 * wind's level (see [LevelMapper], over a range of 0 to 20 m/s, its levels 1..15 read as 0..1), and whether it rains or snows. onChange fires when it is set.
 */
class ContextWeather {
    class Level {
        @JvmField
        var value = Double.NaN

        fun isValid(): Boolean = !value.isNaN()

        fun getFloat(): Float = value.toFloat()
    }

    class Current {
        val level = Level()
        var windSpeed = Float.NaN
        /** Gust speed, m/s; NaN while no gust is reported. */
        var gustSpeed = Float.NaN
        /** Precipitation mode, as [WeatherModel.precipitation]. */
        var precipitation: String? = null

        /** The level of the wind, that the water and its sound follow. */
        val value: Level
            get() = level
    }

    val onChange = EventSignal<Any?>()
    private val current = Current()

    fun getCurrent(): Current = current

    /** The current weather, as the scene's event box reads it. */
    val eventBox: Current
        get() = current

    /** Good weather for being outdoors: nothing falls from the sky. */
    fun isGood(): Boolean = current.precipitation == null || current.precipitation == "no"

    /** Whether the weather meets the condition: [CONDITION_FAIR] while nothing falls. */
    fun hasCondition(condition: Int): Boolean = when (condition) {
        CONDITION_FAIR -> isGood()
        else -> false
    }

    companion object {
        const val CONDITION_FAIR = 1
    }

    fun setWeather(weather: WeatherModel) {
        current.windSpeed = weather.windSpeed
        current.precipitation = weather.precipitation
        current.level.value = if (weather.windSpeed.isNaN()) Double.NaN else LevelMapper.INSTANCE.toLevel(weather.windSpeed / 20f) / 15.0
        onChange.dispatch(null)
    }
}
