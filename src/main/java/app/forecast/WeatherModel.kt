/*
 * Holds one moment's weather read from a server JSON object. readJson empties every field through
 * clear, then fills the provider, update time, forecast and measured values, and sets have last;
 * readValues alone refills just the measured values. assign and copy move every field except
 * onChange from another model. Only notifyChange fires onChange, so callers call it after changing
 * fields.
 */
package app.forecast

import app.json.upload.JsonHelper
import app.time.TimeUtils
import kotlinx.serialization.json.JsonObject
import meta.WeatherMeta
import rs.core.RsError
import rs.core.event.EventSignal

/**
 * The weather at one moment as the server sent it: each measured value is an object with a
 * "value" field ({"temperature": {"value": 21.5}}), times are "yyyy-MM-ddTHH:mm:ss" GMT text.
 * Missing values stay NaN or null.
 */
class WeatherModel {
    /**
     * A holder object, so updateTime stays the same instance for the model's whole life while
     * clear, readJson and assign change only its value, which is 0 after clear.
     */
    class Time {
        @JvmField
        var value = 0L
    }

    /**
     * Each model keeps its own listeners: assign and copy leave this signal untouched.
     */
    val onChange = EventSignal<Any?>()
    @JvmField
    var have = false
    @JvmField
    var provider: String? = null
    val updateTime = Time()
    @JvmField
    var forecast: WeatherMeta? = null
    @JvmField
    var error: RsError? = null
    @JvmField
    var temperature = Float.NaN
    @JvmField
    var feelsLike = Float.NaN
    @JvmField
    var humidity = Float.NaN
    @JvmField
    var dewPoint = Float.NaN
    @JvmField
    var pressure = Float.NaN
    @JvmField
    var windSpeed = Float.NaN
    @JvmField
    var windDirection = Float.NaN
    @JvmField
    var visibility = Float.NaN
    @JvmField
    var uvIndex = Float.NaN
    /** Cloud cover: clear, partlyCloudy, overcast. */
    @JvmField
    var clouds: String? = null
    /** Precipitation mode: no, rain, snow, snowAndRain, thunderstorm. */
    @JvmField
    var precipitation: String? = null
    @JvmField
    var precipitationChance = Float.NaN
    @JvmField
    var description: String? = null

    /**
     * Clearing first means a key missing from json leaves its field at the cleared default rather
     * than its earlier value. It also clears error, so a caller that marks the model failed, as
     * WeatherLoadTask does, must call setError after this.
     */
    fun readJson(json: JsonObject?) {
        clear()
        if (json == null) return
        provider = JsonHelper.getString(json, "provider")
        // The update time is the "value" text inside the "updateTime" object, parsed by
        // TimeUtils.parseTime.
        updateTime.value = TimeUtils.parseTime(JsonHelper.getString(JsonHelper.getObjectAtPath(json, "updateTime"), "value"))
        // WeatherMeta reads the whole object, not a sub-object, so each readJson makes a fresh
        // forecast instance.
        forecast = WeatherMeta().also { it.readJson(json) }
        readValues(json)
        have = true
    }

    /** Reads the measured values only, as each forecast interval carries them. */
    fun readValues(json: JsonObject) {
        temperature = value(json, "temperature")
        feelsLike = value(json, "feelsLike")
        humidity = value(json, "humidity")
        dewPoint = value(json, "dewPoint")
        pressure = value(json, "pressure")
        windSpeed = value(json, "windSpeed")
        windDirection = value(json, "windDirection")
        visibility = value(json, "visibility")
        uvIndex = value(json, "uvIndex")
        precipitationChance = value(json, "precipitationChance")
        clouds = JsonHelper.getString(json, "clouds")
        precipitation = JsonHelper.getString(json, "precipitation")
        description = JsonHelper.getString(json, "description")
    }

    /**
     * Every measured value is nested one level: for {"humidity": {"value": 80}} and name
     * "humidity" this returns 80f.
     */
    private fun value(json: JsonObject, name: String): Float = JsonHelper.getFloat(JsonHelper.getObjectAtPath(json, name), "value")

    fun clear() {
        have = false
        provider = null
        updateTime.value = 0L
        forecast = null
        error = null
        temperature = Float.NaN
        feelsLike = Float.NaN
        humidity = Float.NaN
        dewPoint = Float.NaN
        pressure = Float.NaN
        windSpeed = Float.NaN
        windDirection = Float.NaN
        visibility = Float.NaN
        uvIndex = Float.NaN
        clouds = null
        precipitation = null
        precipitationChance = Float.NaN
        description = null
    }

    /**
     * Copies by reference: forecast and error are then shared with other, while updateTime's value
     * goes into this model's own Time.
     */
    fun assign(other: WeatherModel) {
        have = other.have
        provider = other.provider
        updateTime.value = other.updateTime.value
        forecast = other.forecast
        error = other.error
        temperature = other.temperature
        feelsLike = other.feelsLike
        humidity = other.humidity
        dewPoint = other.dewPoint
        pressure = other.pressure
        windSpeed = other.windSpeed
        windDirection = other.windDirection
        visibility = other.visibility
        uvIndex = other.uvIndex
        clouds = other.clouds
        precipitation = other.precipitation
        precipitationChance = other.precipitationChance
        description = other.description
    }

    fun set(other: WeatherModel) = assign(other)

    fun copy(): WeatherModel = WeatherModel().also { it.assign(this) }

    fun setError(error: RsError?) {
        this.error = error
    }

    fun notifyChange() {
        onChange.dispatch(null)
    }

    override fun toString(): String =
        "have=$have, provider=$provider, updateTime=${TimeUtils.formatTime(updateTime.value)}, temperature=$temperature, " +
            "clouds=$clouds, precipitation=$precipitation, error=$error"
}
