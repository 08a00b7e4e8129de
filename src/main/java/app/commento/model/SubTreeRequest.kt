/*
 * Builds the body for fetching the replies under a comment: the token, path and parent hex go out
 * under the server's key names.
 */
package app.commento.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Asks for the replies under a comment. */
class SubTreeRequest {
    var token: String? = null
    var path: String? = null
    var parentHex: String? = null

    fun toJson(): JsonObject = buildJsonObject {
        put("commenterToken", token)
        put("path", path)
        put("parentHex", parentHex)
    }
}
