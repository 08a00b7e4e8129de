/*
 * Writes the commenter token and commenter hex into a JSON object under those two keys; a null
 * token becomes JSON null.
 */
package model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Reports a commenter to the moderators. */
class ReportRequest(private val commenterToken: String?, private val commenterHex: String) {
    fun toJson(): JsonObject = buildJsonObject {
        put("commenterToken", commenterToken)
        put("commenterHex", commenterHex)
    }
}
