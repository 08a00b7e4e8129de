/*
 * Delegates the JSON of the "weather" group to TaskFactory, and flushes the options whenever
 * TaskFactory reports a change.
 */
package yo.core.options

import app.forecast.TaskFactory
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventListener

object WeatherOptions : OptionGroup("weather") {

    private val weatherListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            invalidate()
        }
    }

    override fun doReadJson(json: JsonObject?) {
        TaskFactory.readJson(json)
        // Subscribed only after the read, so neither the read itself nor any change before the
        // first load can trigger a flush.
        TaskFactory.onChange.add(weatherListener)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        TaskFactory.writeJson(parent)
    }
}
