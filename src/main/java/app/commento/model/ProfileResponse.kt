/*
 * Parses the profile answer into a success flag and a commenter.
 */
package app.commento.model

import app.json.upload.JsonHelper
import commentmodel.Commenter
import kotlinx.serialization.json.JsonObject

/** The signed-in commenter's profile. */
class ProfileResponse(val success: Boolean, val commenter: Commenter?) {
    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject) = ProfileResponse(
            JsonHelper.getBoolean(json, "success"),
            json["commenter"]?.let { if (it is JsonObject) Commenter.fromJson(it) else null },
        )
    }
}
