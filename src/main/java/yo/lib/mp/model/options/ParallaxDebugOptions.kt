/*
 * Keeps one switch, the parallax debug panel's visibility, as its own JSON group. The setter
 * reports a change before storing it, and read and write share the key "panelVisible".
 */
package yo.lib.mp.model.options

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionGroup

/** Whether the parallax debug panel is shown. */
class ParallaxDebugOptions : OptionGroup("parallax") {
    var isPanelVisible = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        isPanelVisible = JsonHelper.getBoolean(json, "panelVisible")
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "panelVisible", isPanelVisible)
    }
}
