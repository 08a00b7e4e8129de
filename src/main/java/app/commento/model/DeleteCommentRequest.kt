package app.commento.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Asks the comments server to delete a comment. */
class DeleteCommentRequest {
    var token: String? = null
    var commentHex: String? = null

    fun toJson(): JsonObject = buildJsonObject {
        put("commenterToken", token)
        put("commentHex", commentHex)
    }
}
