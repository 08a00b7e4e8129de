/*
 * Carries a commenter's name, hex, photo and role. fromJson reads them and toJson writes them back
 * under the same four keys.
 */
package commentmodel

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Someone who comments, as the comments server describes them. */
class Commenter(
    val name: String,
    val hex: String? = null,
    val photo: String? = null,
    private val role: String? = null,
) {
    fun getRole(): String? = role

    /**
     * Null hex, photo or role is written as a JSON null rather than left out.
     */
    fun toJson(): String = JsonHelper.serializeElement(buildJsonObject {
        put("name", name)
        put("commenterHex", hex)
        put("photo", photo)
        put("role", role)
    })

    companion object {
        // A null name from JSON becomes empty text, because name is not nullable.
        @JvmStatic
        fun fromJson(json: JsonElement): Commenter = Commenter(
            JsonHelper.getString(json, "name") ?: "",
            JsonHelper.getString(json, "commenterHex"),
            JsonHelper.getString(json, "photo"),
            JsonHelper.getString(json, "role"),
        )
    }
}
