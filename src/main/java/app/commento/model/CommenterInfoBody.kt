/*
 * Builds the JSON body that carries only the commenter's token, under the key the server expects.
 */
package app.commento.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Identifies the commenter by their token. */
class CommenterInfoBody(private val commenterToken: String) {
    fun toJson(): JsonObject = buildJsonObject { put("commenterToken", commenterToken) }
}
