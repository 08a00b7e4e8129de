package yo.lib.mp.gl.landscape.context

import app.forecast.WeatherModel
import rs.core.event.EventSignal

/**
 * The weather that the village's characters read when they choose what to do next, taken from
 * the location's current weather: the air temperature ([baseWeather]), the water temperature
 * ([details], unset while no water temperature is reported), the clouds and what falls from the
 * sky ([conditions]). [changeEvent] fires each time it is set.
 */
class LandscapeForecast {
    /** A temperature in whole degrees; unset while not reported. */
    class Temperature {
        var celsius = Float.NaN

        fun isSet(): Boolean = !celsius.isNaN()

        fun value(): Int = Math.round(celsius)
    }

    class Text {
        var text: String? = null

        fun value(): String = text ?: ""
    }

    class Precipitation {
        /** As [WeatherModel.precipitation]: null or "no" while nothing falls. */
        var mode: String? = null

        fun isOn(): Boolean = mode != null && mode != "no"
    }

    class Conditions {
        /** The clouds, by name. */
        val seasonName = Text()
        val precipitation = Precipitation()

        fun isOvercast(): Boolean = seasonName.text == "overcast"
    }

    class Details {
        /** The water temperature. */
        val weather = Temperature()
    }

    val baseWeather = Temperature()
    val details = Details()
    val conditions = Conditions()
    val changeEvent = EventSignal<Any?>()

    fun setWeather(weather: WeatherModel) {
        baseWeather.celsius = weather.temperature
        conditions.seasonName.text = weather.clouds
        conditions.precipitation.mode = weather.precipitation
        changeEvent.dispatch(null)
    }
}
