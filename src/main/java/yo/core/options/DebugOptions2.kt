/*
 * Holds two debug strings in the "debug" options group. Each setter compares the new value with
 * the old field before assigning it, and triggers an options flush only on a real change; while
 * the group is reading JSON, that flush is skipped.
 */
package yo.core.options

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object DebugOptions2 : OptionGroup("debug") {

    var locationServiceId: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        // The JSON key is spelled differently from the property name, and it must match the key
        // used in doWriteJson.
        yoServerName = JsonHelper.getString(json, "yoserverName")
        locationServiceId = JsonHelper.getString(json, "locationServiceId")
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putString(parent, "yoserverName", yoServerName)
        JsonHelper.putString(parent, "locationServiceId", locationServiceId)
    }

    var yoServerName: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
}
