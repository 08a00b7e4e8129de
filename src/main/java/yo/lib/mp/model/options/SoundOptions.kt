/*
 * Keeps the landscape sound volume as a one-field JSON group. A change is reported through
 * invalidateOnChange before the field is set, and a missing "volume" key reads back as full
 * volume, 1.
 */
package yo.lib.mp.model.options

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionGroup

/** The volume of the landscape sounds, 0 to 1, under "sound". */
object SoundOptions : OptionGroup("sound") {
    var volume = 1f
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        volume = JsonHelper.getFloatOrDefault(json, "volume", 1f)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putFloat(parent, "volume", volume)
    }
}
