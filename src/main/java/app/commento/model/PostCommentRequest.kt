package app.commento.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A new comment, or a reply when the parent hex is not "root". */
class PostCommentRequest {
    var host: String? = null
    var token: String? = null
    var path: String? = null
    var comment: String? = null
    var parentCommentHex: String? = null

    fun toJson(): JsonObject = buildJsonObject {
        put("domain", host)
        put("commenterToken", token)
        put("path", path)
        put("markdown", comment)
        put("parentHex", parentCommentHex)
    }
}
