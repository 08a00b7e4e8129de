package app.commento.model

import app.json.upload.JsonHelper
import commentdata.CommentDto
import commentmodel.Commenter
import kotlinx.serialization.json.JsonObject

/**
 * One page of a landscape's comments as a flat list, the commenters they name by hex, how many
 * root comments there are in all and whether the asking commenter moderates them.
 */
class CommentTree(
    val success: Boolean,
    val message: String?,
    val comments: List<CommentDto>,
    val commenters: Map<String, Commenter>,
    val totalCount: Int,
    val isModerator: Boolean,
) {
    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject): CommentTree {
            val commenters = (json["commenters"] as? JsonObject)?.mapValues { Commenter.fromJson(it.value) } ?: emptyMap()
            return CommentTree(
                JsonHelper.getBoolean(json, "success"),
                JsonHelper.getString(json, "message"),
                JsonHelper.getJsonArray(json, "comments")?.map { CommentDto.fromJson(it) } ?: emptyList(),
                commenters,
                JsonHelper.getIntOrDefault(json, "totalCount", 0),
                JsonHelper.getBoolean(json, "isModerator"),
            )
        }
    }
}
