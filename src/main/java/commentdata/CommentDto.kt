/*
 * Holds one comment as the server sends it, built only through fromJson. Every field reads its
 * JSON key through JsonHelper with a default, except status, which is read without one and so may
 * be null. A parentHex that falls back to its default makes the comment a root.
 */
package commentdata

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement

/** One comment as the server lists it: a root comment has the parent hex "root". */
class CommentDto(
    private val id: String,
    private val parentId: String,
    private val commenterId: String,
    private val text: String,
    private val html: String,
    private val status: String?,
    private val date: String,
) {
    fun getId(): String = id

    fun getParentId(): String = parentId

    fun getCommenterId(): String = commenterId

    fun getText(): String = text

    fun getHtml(): String = html

    fun getStatus(): String? = status

    /** The creation time, as ISO text. */
    fun getDate(): String = date

    /**
     * Compares with the literal "root", the same value fromJson passes as parentHex's default.
     */
    fun isRoot(): Boolean = parentId == "root"

    companion object {
        /**
         * Maps JSON keys to fields: commentHex to id, parentHex to parentId, markdown to text,
         * state to status and creationDate to date.
         */
        @JvmStatic
        fun fromJson(json: JsonElement) = CommentDto(
            JsonHelper.getStringOrDefault(json, "commentHex", ""),
            JsonHelper.getStringOrDefault(json, "parentHex", "root"),
            JsonHelper.getStringOrDefault(json, "commenterHex", ""),
            JsonHelper.getStringOrDefault(json, "markdown", ""),
            JsonHelper.getStringOrDefault(json, "html", ""),
            JsonHelper.getString(json, "state"),
            JsonHelper.getStringOrDefault(json, "creationDate", ""),
        )
    }
}
