/*
 * Moves the timestamps in weather JSON by one computed delta and returns a new JsonObject built
 * from a mutable copy of the input. adjustCurrentDomStartTime takes the delta from
 * observationTime.value to nowMillis and applies it to downloadTime and updateTime.value.
 * adjustForecastDomStartTime takes it from the first interval's start and the shifted local day.
 * It then applies it to every interval's start and finish, intervals.finish, downloadTime and the
 * value of updateTime, lastUpdateTime and nextUpdateTime. Each time is read with
 * TimeUtils.parseTime, has the delta added in milliseconds, and is written back with
 * TimeUtils.formatTime.
 */
package yo.lib.mp.model.debug

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import app.time.TimeUtils

object DebugWeatherUtil {
    /**
     * Changes the downloadTime and updateTime timestamps by the same delta.
     * Re-uses the original timestamp value as the base for the new value.
     */
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, nowMillis: Long): JsonObject {
        val result = json.toMutableMap()
        val observationTimeJson = JsonHelper.getObjectAtPath(json, "observationTime")
        val oldTimeText: String? = JsonHelper.getString(observationTimeJson, "value")
        // Example: observationTime 1,000,000 ms and nowMillis 1,600,000 give delta 600,000, so
        // downloadTime and updateTime each move 600,000 ms later; observationTime itself is not
        // rewritten.
        val delta = nowMillis - TimeUtils.parseTime(oldTimeText)
        JsonHelper.putString(
            result, "downloadTime", TimeUtils.formatTime(
                TimeUtils.parseTime(
                    JsonHelper.getString(
                        json,
                        "downloadTime"
                    )
                ) + delta
            )
        )
        val newUpdateTime = TimeUtils.parseTime(JsonHelper.getString(JsonHelper.getObjectAtPath(json, "updateTime"), "value")) + delta
        // checkNotNull throws IllegalStateException when the JSON has no updateTime object; its
        // other keys are copied and only value is replaced.
        val updateTimeJson = checkNotNull(JsonHelper.getObjectAtPath(json, "updateTime"))
        val updateTimeObjectDefinition = updateTimeJson.toMutableMap()
        JsonHelper.putString(updateTimeObjectDefinition, "value", TimeUtils.formatTime(newUpdateTime))
        result.put("updateTime", JsonObject(updateTimeObjectDefinition))
        return JsonObject(result)
    }

    @JvmStatic
    fun adjustForecastDomStartTime(json: JsonObject, shiftHours: Float): JsonObject {
        val result = json.toMutableMap()

        val intervalsJson = checkNotNull(JsonHelper.getObjectAtPath(json, "intervals"))
        val intervalsDefinition = intervalsJson.toMutableMap()
        result.put("intervals", JsonObject(intervalsDefinition))
        val intervals = checkNotNull(JsonHelper.getJsonArray(intervalsJson, "interval"))
        val intervalDefinition = intervals.toMutableList()
        // The copied list is emptied here and refilled with rebuilt intervals in the loop below,
        // after it has been wrapped and put into intervalsDefinition.
        intervalDefinition.clear()
        JsonHelper.putArray(intervalsDefinition, "interval", JsonArray(intervalDefinition))
        // The first interval sets the base day, so an empty interval array makes get(0) throw.
        var interval = intervals.get(0) as JsonObject
        val oldIntervalStart = TimeUtils.parseTime(JsonHelper.getString(interval, "start"))
        val oldIntervalStartMidnight = TimeUtils.startOfDay(oldIntervalStart)
        val intervalStartMidnight = TimeUtils.startOfDay(TimeUtils.localNow(shiftHours))
        val shiftMillis = (3600000L * shiftHours).toLong()
        // Example: if the two startOfDay results differ by 172,800,000 ms and shiftHours is 3,
        // shiftMillis is 10,800,000 and delta is 162,000,000 ms; every time below moves by this
        // same amount.
        val delta = intervalStartMidnight - oldIntervalStartMidnight - shiftMillis
        val n = intervals.size
        for (i in 0 until n) {
            interval = intervals.get(i) as JsonObject
            val startTime = TimeUtils.parseTime(JsonHelper.getString(interval, "start")) + delta
            val intervalMap = interval.toMutableMap()
            JsonHelper.putString(intervalMap, "start", TimeUtils.formatTime(startTime))
            val finishTime = JsonHelper.getString(interval, "finish")
            // An interval without finish is left without one.
            if (finishTime != null) {
                JsonHelper.putString(intervalMap, "finish", TimeUtils.formatTime(TimeUtils.parseTime(finishTime) + delta))
            }
            val intervalJson = JsonObject(intervalMap)
            intervalDefinition.add(intervalJson)
        }
        JsonHelper.putString(
            result,
            "downloadTime",
            TimeUtils.formatTime(TimeUtils.parseTime(JsonHelper.getString(json, "downloadTime")) + delta)
        )
        JsonHelper.putString(
            intervalsDefinition,
            "finish",
            TimeUtils.formatTime(TimeUtils.parseTime(JsonHelper.getString(intervalsJson, "finish")) + delta)
        )
        // updateTime, lastUpdateTime and nextUpdateTime are rebuilt the same way; checkNotNull
        // throws if any of the three objects is missing.
        var newTime = TimeUtils.parseTime(JsonHelper.getString(JsonHelper.getObjectAtPath(json, "updateTime"), "value")) + delta
        val nowJson = checkNotNull(JsonHelper.getObjectAtPath(json, "updateTime"))
        val now2Definition = nowJson.toMutableMap()
        JsonHelper.putString(now2Definition, "value", TimeUtils.formatTime(newTime))
        result.put("updateTime", JsonObject(now2Definition))
        newTime = TimeUtils.parseTime(JsonHelper.getString(JsonHelper.getObjectAtPath(json, "lastUpdateTime"), "value")) + delta
        val lastUpdateJson = checkNotNull(JsonHelper.getObjectAtPath(json, "lastUpdateTime"))
        val lastUpdateDefinition = lastUpdateJson.toMutableMap()
        JsonHelper.putString(lastUpdateDefinition, "value", TimeUtils.formatTime(newTime))
        result.put("lastUpdateTime", JsonObject(lastUpdateDefinition))
        newTime = TimeUtils.parseTime(JsonHelper.getString(JsonHelper.getObjectAtPath(json, "nextUpdateTime"), "value")) + delta
        val nextUpdateJson = checkNotNull(JsonHelper.getObjectAtPath(json, "nextUpdateTime"))
        val nextUpdateDefinition = nextUpdateJson.toMutableMap()
        JsonHelper.putString(nextUpdateDefinition, "value", TimeUtils.formatTime(newTime))
        result.put("nextUpdateTime", JsonObject(nextUpdateDefinition))
        return JsonObject(result)
    }

}
