package yo.lib.mp.gl.landscape.context

import app.forecast.WeatherModel

/**
 * The weather that a landscape's model shows, as the grandma's scenes test it: the air and water
 * temperatures (whole degrees, unset while not reported; no water temperature is reported), the
 * clouds and what falls from the sky, read from the weather last set.
 */
class ContextForecast(private val source: () -> WeatherModel?) {
    class Temperature(private val celsius: () -> Float) {
        fun isSet(): Boolean = !celsius().isNaN()

        fun getValue(): Int = Math.round(celsius())
    }

    class Clouds(private val name: () -> String?) {
        /** The clouds' name; empty while not reported. */
        fun getValue(): String = name() ?: ""
    }

    class Precipitation(private val mode: () -> String?) {
        fun isPrecipitating(): Boolean = mode().let { it != null && it != "no" }
    }

    inner class Sky {
        val clouds = Clouds { source()?.clouds }
        val precipitation = Precipitation { source()?.precipitation }

        fun isOvercast(): Boolean = source()?.clouds == "overcast"
    }

    class Water {
        val temperature = Temperature { Float.NaN }
    }

    val temperature = Temperature { source()?.temperature ?: Float.NaN }
    val water = Water()
    val weather = Sky()
}
