/*
 * Holds a group's locally kept flags and converts them to and from a three-key JSON object stored
 * in the group's database row.
 */
package yo.lib.mp.model.landscape.showcase

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class LocalGroupModel {
    @JvmField
    var isNew = false
    var timestamp = 0L
    @JvmField
    var isNotified = true
    fun toJson(): JsonElement {
        return JsonObject(
            mapOf<String, JsonElement>(
                Pair("isNew", JsonPrimitive(this.isNew)),
                Pair("isNotified", JsonPrimitive(this.isNotified)),
                Pair("timestamp", JsonPrimitive(this.timestamp)),
            )
        )
    }

    companion object {
        /**
         * Missing keys fall back to the values a new instance has (isNew false, isNotified true,
         * timestamp 0), so an empty object yields a default model and toJson followed by fromJson
         * reproduces the model.
         */
        fun fromJson(json: JsonElement): LocalGroupModel {
            val isNew = JsonHelper.getBoolean(json, "isNew", false)
            val isNotified = JsonHelper.getBoolean(json, "isNotified", true)
            val timestamp = JsonHelper.getLongOrDefault(json, "timestamp", 0L)
            val model = LocalGroupModel()
            model.isNew = isNew
            model.isNotified = isNotified
            model.timestamp = timestamp
            return model
        }
    }
}
