/*
 * Parses the blocked-commenters answer; fromJson reads the success flag and turns each entry of
 * the commenters array into a Commenter.
 */
package app.commento.model

import app.json.upload.JsonHelper
import commentmodel.Commenter
import kotlinx.serialization.json.JsonObject

/** The commenters that the signed-in commenter has blocked. */
class BlockedCommentersResponse(val success: Boolean, val commenters: List<Commenter>) {
    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject) = BlockedCommentersResponse(
            JsonHelper.getBoolean(json, "success"),
            JsonHelper.getJsonArray(json, "commenters")?.map { Commenter.fromJson(it) } ?: emptyList(),
        )
    }
}
