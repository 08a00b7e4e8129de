package yo.lib.mp.model.options

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionGroup

/** Whether the keyboard was open when location search was last left, so it opens the same way. */
class LocationSearchOptions : OptionGroup("locationSearch") {
    var isKeyboardVisible = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        isKeyboardVisible = JsonHelper.getBoolean(json, "keyboardVisible")
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "keyboardVisible", isKeyboardVisible)
    }
}
