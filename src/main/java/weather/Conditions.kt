package weather

import app.forecast.WeatherModel
import app.json.upload.JsonHelper
import app.time.TimeUtils
import kotlinx.serialization.json.JsonObject

/**
 * The conditions now, read from the forecast interval that holds the present: its weather, the
 * water temperature ({"waterTemperature": {"value": ...}}) and the sun's times ("sunrise", "sunset").
 */
class Conditions {
    @JvmField
    var weather: WeatherModel? = null
    @JvmField
    var waterTemperature = Float.NaN
    @JvmField
    var sunrise = 0L
    @JvmField
    var sunset = 0L

    fun readJson(json: JsonObject, weather: WeatherModel) {
        this.weather = weather
        waterTemperature = JsonHelper.getFloat(JsonHelper.getObjectAtPath(json, "waterTemperature"), "value")
        sunrise = TimeUtils.parseTime(JsonHelper.getString(json, "sunrise"))
        sunset = TimeUtils.parseTime(JsonHelper.getString(json, "sunset"))
    }

    fun clear() {
        weather = null
        waterTemperature = Float.NaN
        sunrise = 0L
        sunset = 0L
    }

    fun isValid(): Boolean = weather != null
}
