package app.forecast

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventSignal

/**
 * The hub of weather loading. So far it holds the weather settings that options.json keeps under
 * "weather": they are read at load and written back unchanged at every save.
 */
object TaskFactory {
    @JvmField
    var debug = false

    /** Dispatched when a weather setting changes, so the options get saved. */
    val onChange = EventSignal<Any?>()

    private var settingsJson: JsonObject? = null

    fun readJson(json: JsonObject?) {
        settingsJson = json
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        settingsJson?.let { parent.putAll(it) }
    }
}
