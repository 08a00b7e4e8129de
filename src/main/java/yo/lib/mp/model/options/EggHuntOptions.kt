package yo.lib.mp.model.options

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionGroup

/** The Easter egg hunt: its saved state and whether its welcome card was seen, under "eggHunt". */
object EggHuntOptions : OptionGroup("eggHunt") {
    private var state: JsonObject? = null

    var isWelcomeSeen = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** The saved hunt state as JSON text, or null before any hunt. */
    fun getJsonString(): String? = JsonHelper.encodeElementNullable(state)

    override fun doReadJson(json: JsonObject?) {
        isWelcomeSeen = JsonHelper.getBoolean(json, "welcomeSeen")
        state = JsonHelper.getObjectAtPath(json, "state")
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "welcomeSeen", isWelcomeSeen)
        JsonHelper.putObject(parent, "state", state)
    }
}
