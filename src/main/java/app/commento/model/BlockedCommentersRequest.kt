package app.commento.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Asks for the commenters that the signed-in commenter has blocked. */
class BlockedCommentersRequest {
    var token: String? = null

    fun toJson(): JsonObject = buildJsonObject {
        put("commenterToken", token)
    }
}
