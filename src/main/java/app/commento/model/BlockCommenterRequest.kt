package app.commento.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Asks the comments server to block a commenter seen on a comment. */
class BlockCommenterRequest {
    var token: String? = null
    var commenterHex: String? = null
    var commentHex: String? = null

    fun toJson(): JsonObject = buildJsonObject {
        put("commenterToken", token)
        put("commenterHex", commenterHex)
        put("commentHex", commentHex)
    }
}
