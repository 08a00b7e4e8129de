package app.commento.model

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject

/** The comment just posted: its hex and its text as the server rendered it. */
class PostCommentResponse(val success: Boolean, val commentHex: String?, private val html: String) {
    fun getId(): String? = commentHex

    fun getHtml(): String = html

    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject) = PostCommentResponse(
            JsonHelper.getBoolean(json, "success"),
            JsonHelper.getString(json, "commentHex"),
            JsonHelper.getStringOrDefault(json, "html", ""),
        )
    }
}
