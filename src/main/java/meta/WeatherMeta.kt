package meta

import app.json.upload.JsonHelper
import app.time.TimeUtils
import kotlinx.serialization.json.JsonObject

/**
 * What an answer tells about itself: the station that measured it and when the provider last
 * updated and next updates its data ({"lastUpdateTime": {"value": ...}}).
 */
class WeatherMeta {
    @JvmField
    var stationId: String? = null
    @JvmField
    var lastUpdateTime = 0L
    @JvmField
    var nextUpdateTime = 0L

    fun readJson(json: JsonObject) {
        stationId = JsonHelper.getString(JsonHelper.getObjectAtPath(json, "station"), "id")
        lastUpdateTime = TimeUtils.parseTime(JsonHelper.getString(JsonHelper.getObjectAtPath(json, "lastUpdateTime"), "value"))
        nextUpdateTime = TimeUtils.parseTime(JsonHelper.getString(JsonHelper.getObjectAtPath(json, "nextUpdateTime"), "value"))
    }
}
