package units

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A set of units, by id. country names the country whose units these are, if any. The units of
 * the "custom" system are the user's, one unit per aspect (e.g. "temperature" to "f").
 */
class UnitSystem(private val id: String, val country: String?) {
    private val units = LinkedHashMap<String, String>()

    fun getId(): String = id

    fun readJson(json: JsonObject) {
        units.clear()
        for ((aspect, unit) in json) {
            (unit as? JsonPrimitive)?.contentOrNull?.let { units[aspect] = it }
        }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        for ((aspect, unit) in units) {
            parent[aspect] = JsonPrimitive(unit)
        }
    }

    /** Tells the listeners of UnitSystems when this system is the one in use. */
    fun update() {
        if (UnitSystems.getSelected() === this) UnitSystems.onChange.dispatch(this)
    }

    /** [celsius] in this system's temperature unit ("f" for "us" or a custom "f"), rounded, with the degree sign. */
    fun formatTemperature(celsius: Float): String {
        val fahrenheit = (units["temperature"] ?: if (id == "us") "f" else "c") == "f"
        return Math.round(if (fahrenheit) celsius * 9 / 5 + 32 else celsius).toString() + "\u00b0"
    }
}
