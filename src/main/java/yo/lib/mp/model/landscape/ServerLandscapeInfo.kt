package yo.lib.mp.model.landscape

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** What the landscape server says about a landscape: whether it is premium. */
class ServerLandscapeInfo {
    var isPremium = false

    fun toJsonString(): String {
        val map = HashMap<String, JsonElement>()
        JsonHelper.putBoolean(map, "isPremium", isPremium)
        return JsonHelper.encodeElement(JsonObject(map))
    }

    companion object {
        /** Null for null or unreadable text. */
        fun fromJsonStringOrNull(text: String?): ServerLandscapeInfo? {
            val json = JsonHelper.parseJsonObjectSafe(text) ?: return null
            return ServerLandscapeInfo().apply { isPremium = JsonHelper.getBoolean(json, "isPremium") }
        }
    }
}
