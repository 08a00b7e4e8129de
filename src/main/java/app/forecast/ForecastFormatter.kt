/*
 * Every text comes from forecast.current.conditions, the interval that held the present when the
 * forecast was read. Labels pass through Localizer, and numbers are rounded to the nearest whole,
 * with NaN shown as "?".
 */
package app.forecast

import app.localization.Localizer
import app.time.TimeUtils
import weather.Conditions
import kotlin.math.roundToInt

/** Texts of the conditions now, for the weather detail widgets; "?" where the forecast has no value. */
object ForecastFormatter {
    private fun now(forecast: Forecast): WeatherModel? = forecast.current.conditions.weather

    /**
     * roundToInt rounds halves upward: 21.5 with "°" gives "22°", and -0.5 gives "0°".
     */
    private fun number(value: Float, unit: String): String = if (value.isNaN()) "?" else value.roundToInt().toString() + unit

    @JvmStatic
    fun formatDescription(forecast: Forecast): String = now(forecast)?.description?.let { Localizer.localize(it) } ?: "?"

    @JvmStatic
    fun formatFeelsLike(forecast: Forecast): String =
        Localizer.localize("Feels like") + " " + number(now(forecast)?.feelsLike ?: Float.NaN, "°")

    @JvmStatic
    fun formatHumidity(forecast: Forecast): String =
        Localizer.localize("Humidity") + " " + number(now(forecast)?.humidity ?: Float.NaN, "%")

    @JvmStatic
    fun formatDewPoint(forecast: Forecast): String =
        Localizer.localize("Dew point") + " " + number(now(forecast)?.dewPoint ?: Float.NaN, "°")

    /** The visibility is given in metres; from 1 km on it is shown in km. */
    @JvmStatic
    fun formatVisibility(forecast: Forecast): String {
        val metres = now(forecast)?.visibility ?: Float.NaN
        // NaN stays on the metre branch and gives "? m"; 850 gives "850 m", and 2400 gives 2.4 km,
        // which rounds to "2 km".
        val text = if (metres.isNaN() || metres < 1000) number(metres, " m") else number(metres / 1000, " km")
        return Localizer.localize("Visibility") + " " + text
    }

    /** "06:12 - 18:40", or with captions "Sunrise 06:12, Sunset 18:40". */
    @JvmStatic
    fun formatSunTimes(forecast: Forecast, withCaptions: Boolean, oneLine: Boolean): String {
        val conditions = forecast.current.conditions
        // Each unset time becomes "?" on its own, so without captions the result can be "? -
        // 18:40".
        val rise = if (TimeUtils.isUnset(conditions.sunrise)) "?" else TimeUtils.formatClock(conditions.sunrise)
        val set = if (TimeUtils.isUnset(conditions.sunset)) "?" else TimeUtils.formatClock(conditions.sunset)
        if (!withCaptions) return "$rise - $set"
        val separator = if (oneLine) ", " else "\n"
        return Localizer.localize("Sunrise") + " " + rise + separator + Localizer.localize("Sunset") + " " + set
    }

    /** The water temperature, with the degree sign, or with "°C" when withUnit. */
    @JvmStatic
    fun formatWater(forecast: Forecast, conditions: Conditions, withUnit: Boolean, withSign: Boolean): String {
        val value = conditions.waterTemperature
        if (value.isNaN()) return "?"
        val rounded = value.roundToInt()
        // Only a positive rounded value gets "+", and only with withSign: 0.4 rounds to "0°", 2.6
        // gives "+3°", and -3.2 gives "-3°" through its own minus.
        val sign = if (withSign && rounded > 0) "+" else ""
        return sign + rounded + if (withUnit) "°C" else "°"
    }
}
