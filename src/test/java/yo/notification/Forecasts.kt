/*
 * Provides helpers that rewrite the cached latest forecast's intervals in place and build the
 * {"value": number} objects those intervals hold.
 */
package yo.notification

import app.forecast.TaskFactory
import cache.WeatherRecord
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Puts the cached forecast back with each interval (its index, its json) changed by [change]. */
fun putForecast(change: (Int, Map<String, JsonElement>) -> Map<String, JsonElement>) {
    // The !! throws if no forecast record is cached.
    val json = TaskFactory.cache.findLatest("forecast")!!.writeJson()
    val weather = json.getValue("weather").jsonObject
    val intervals = weather.getValue("intervals").jsonObject
    // Each interval becomes the map change returns; with Map's +, a key given again replaces the
    // old entry, so adding a temperature replaces the existing one.
    val list = intervals.getValue("interval").jsonArray.mapIndexed { i, it -> JsonObject(change(i, it.jsonObject)) }
    // The JSON is rebuilt from the inside out: the new interval array goes into intervals,
    // intervals into weather, and weather into the record's JSON.
    val changed = JsonObject(weather + ("intervals" to JsonObject(intervals + ("interval" to JsonArray(list)))))
    TaskFactory.cache.put(WeatherRecord.fromJson(JsonObject(json + ("weather" to changed))))
}

/**
 * For example, value(5.0) gives {"value": 5.0}.
 */
fun value(v: Double) = JsonObject(mapOf("value" to JsonPrimitive(v)))
