package app.commento.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Asks where a comment stands: its parent. */
class RequestContextRequest {
    var commentHex: String? = null

    fun toJson(): JsonObject = buildJsonObject {
        put("commentHex", commentHex)
    }
}
