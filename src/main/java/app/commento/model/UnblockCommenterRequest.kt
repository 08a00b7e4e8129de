/*
 * Builds the body for unblocking a commenter; toJson writes the token and commenter hex, as JSON
 * nulls while they are unset.
 */
package app.commento.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Asks the comments server to unblock a commenter. */
class UnblockCommenterRequest {
    var token: String? = null
    var commenterHex: String? = null

    fun toJson(): JsonObject = buildJsonObject {
        put("commenterToken", token)
        put("commenterHex", commenterHex)
    }
}
