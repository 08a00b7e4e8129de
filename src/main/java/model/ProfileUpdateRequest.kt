/*
 * Holds a commenter token and a new name and writes both into one JSON object; a null field is
 * written as JSON null.
 */
package model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A new display name for the commenter. */
class ProfileUpdateRequest {
    var commenterToken: String? = null
    var name: String? = null

    fun toJson(): JsonObject = buildJsonObject {
        put("commenterToken", commenterToken)
        put("name", name)
    }
}
