package core

import data.WeatherData

/** The location's weather as it changed: the weather now shown, null while none is loaded. */
class WeatherState(val weather: WeatherData?) {
    fun isLoaded(): Boolean = weather != null
}
