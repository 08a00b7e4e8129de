package yo.core.options

import app.json.upload.JsonHelper
import geometry.Platform
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventListener
import rs.core.severe
import units.UnitSystems

/**
 * Persists the selected unit system under "unitSystem". Reading resolves the stored id, loads
 * custom units when the id is "custom", and posts the selection to the main thread. Writing stores
 * the selected id and, for "custom", the custom definition as well. A listener on UnitSystems
 * changes flushes the options on every unit switch except the one applied from the file.
 */
object UnitSystemOptions : OptionGroup("unitSystem") {

    private val unitListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            invalidate()
        }
    }

    override fun doReadJson(json: JsonObject?) {
        var id: String? = JsonHelper.getString(json, "selected")
        if (id == null) {
            // Fallback order is the stored id, then the default id, then "us" when the id is
            // unknown. For example, {"selected":"xx"} is logged as severe and selects "us".
            id = UnitSystems.getDefaultId()
        }
        var unitSystem = UnitSystems.findById(id!!)
        if (unitSystem == null) {
            severe("Unexpected unit system, id=$id")
            id = "us"
            unitSystem = UnitSystems.findById("us")
            if (unitSystem == null) throw IllegalStateException("Required value was null.")
        }
        // Custom units are read only when a JSON object exists and contains a customUnitSystem
        // node; otherwise the custom system keeps whatever it already held.
        if (id == "custom" && json != null) {
            val customUnitSystemNode = JsonHelper.getObjectAtPath(json, "customUnitSystem")
            if (customUnitSystemNode == null) severe("customUnitSystem node missing") else {
                unitSystem.readJson(customUnitSystemNode)
                unitSystem.update()
            }
        }
        // Selection is posted to the main thread; the change listener is taken off while
        // selecting, so applying the loaded choice does not trigger a save.
        Platform.mainThread().post { applyUnitSystem(id) }

    }

    private fun applyUnitSystem(id: String?) {
        UnitSystems.onChange.remove(unitListener)
        UnitSystems.select(id!!)
        UnitSystems.onChange.add(unitListener)
    }

    // A fresh install reads no file, and its unit changes are saved all the same.
    init {
        UnitSystems.onChange.add(unitListener)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val unitSystem = UnitSystems.getSelected()
        val selected = unitSystem.getId()
        JsonHelper.putString(parent, "selected", selected)
        if (selected == "custom") {
            val customUnitSystemJson: MutableMap<String, JsonElement> = mutableMapOf()
            parent["customUnitSystem"] = JsonObject(customUnitSystemJson)
            unitSystem.writeJson(customUnitSystemJson)
        }
    }
}
