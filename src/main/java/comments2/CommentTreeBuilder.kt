/*
 * Turns flat lists of comment DTOs into trees of CommentNode objects. The two build methods walk
 * the list once, mapping ids to nodes and parent ids to a mutable child list; that same list
 * object is handed to the parent, so replies appended later still appear under it. createComment
 * wraps a newly posted comment's response in a node stamped with the current time.
 */
package comments2

import androidx.core.text.HtmlCompat
import commentdata.CommentDto
import app.commento.model.PostCommentResponse as CommentResponse
import commentmodel.Commenter
import app.logging.Logger as CommentLog
import comments.CommentNode
import geometry.Platform
import app.time.TimeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CommentTreeBuilder {
    /**
     * Deepest level kept by buildCommentTree; a reply whose level would exceed it is logged and
     * left out of the tree.
     */
    private var maxDepth = Int.MAX_VALUE
    private var commenter: Commenter? = null

    /**
     * Roots are comments flagged as root plus the one whose id equals threadId. A reply listed
     * before its parent is still linked when the parent arrives, but gets no level from it. Throws
     * IllegalStateException for a commenter id missing from commenterMap.
     */
    fun buildCommentTree(
        list: List<CommentDto>,
        commenterMap: Map<String, Commenter>,
        threadId: String? = null
    ): List<CommentNode> {
        val rootNodes = mutableListOf<CommentNode>()
        val noteMap = mutableMapOf<String, CommentNode>()
        val childrenMap = mutableMapOf<String, MutableList<CommentNode>>()
        // Reads UTC timestamps with milliseconds and a literal Z suffix.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

        list.forEach { comment ->
            val commenter = commenterMap[comment.getCommenterId()] ?: throw IllegalStateException("Commenter NOT found")
            val note = CommentNode().apply {
                setCommenter(commenter)
                setText(comment.getText())
                setId(comment.getId())
                setStatus(comment.getStatus())
                setRole(commenter.getRole())
                // HTML is used only when plain text is empty, flattened to text and trimmed.
                if (getText().isEmpty() && comment.getHtml().isNotEmpty()) {
                    val spanned = HtmlCompat.fromHtml(comment.getHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT)
                    setText(spanned.trim().toString())
                }
            }

            noteMap[comment.getId()] = note

            if (comment.isRoot() || (threadId != null && comment.getId() == threadId)) {
                if (comment.getDate().isNotEmpty()) {
                    // A malformed date makes parse throw ParseException, which escapes the whole
                    // build.
                    val d = dateFormat.parse(comment.getDate()) ?: Date(Platform.currentTimeMillis())
                    note.setTimestamp(d.time)
                }
                childrenMap[comment.getId()]?.let {
                    note.setChildren(it)
                }
                rootNodes += note
            } else {
                note.setParentId(comment.getParentId())
                val childrenOfParent = childrenMap[comment.getParentId()] ?: mutableListOf()

                val parent = noteMap[comment.getParentId()]
                if (parent != null) {
                    note.setLevel(parent.getLevel() + 1)
                    // Example: with maxDepth 2, a parent at level 2 gives this note level 3, so
                    // the list is not attached and the note is dropped below.
                    if (note.getLevel() <= maxDepth) {
                        parent.setChildren(childrenOfParent)
                    }
                }

                if (note.getLevel() <= maxDepth) {
                    childrenOfParent.add(note)
                    childrenMap[comment.getParentId()] = childrenOfParent

                    childrenMap[note.getId()]?.let {
                        note.setChildren(it)
                    }
                } else {
                    // The dropped note stays in noteMap, so its own replies find it, get a still
                    // higher level and are dropped too.
                    CommentLog.log("CommentTreeBuilder", "build: filtering out $note")
                }
            }
        }

        return rootNodes
    }

    /**
     * Text comes only from the response HTML and the timestamp is the current time; status, role,
     * level and parent id stay unset.
     */
    fun createComment(commenter: Commenter, response: CommentResponse): CommentNode {
        val note = CommentNode()
        note.setCommenter(commenter)
        note.setId(response.getId())
        note.setText("")
        if (response.getHtml().isNotEmpty()) {
            val spanned = HtmlCompat.fromHtml(response.getHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT)
            note.setText(spanned.trim().toString())
        }
        note.setTimestamp(TimeUtils.now())
        return note
    }

    /**
     * The entry whose id matches parent becomes a top node copying parent's level and parent id;
     * other entries attach by parent id as in buildCommentTree but with no depth limit.
     */
    fun buildReplies(parent: CommentNode, list: List<CommentDto>, commenterMap: Map<String, Commenter>): List<CommentNode> {
        val replies = mutableListOf<CommentNode>()
        val noteMap = mutableMapOf<String, CommentNode>()
        val childrenMap = mutableMapOf<String, MutableList<CommentNode>>()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }

        list.forEach { comment ->
            val commenter = commenterMap[comment.getCommenterId()] ?: throw IllegalStateException("Commenter NOT found")
            val note = CommentNode()
            note.setCommenter(commenter)
            note.setText(comment.getText())
            note.setId(comment.getId())
            note.setStatus(comment.getStatus())
            note.setRole(commenter.getRole())
            if (note.getText().isEmpty() && comment.getHtml().isNotEmpty()) {
                val spanned = HtmlCompat.fromHtml(comment.getHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT)
                note.setText(spanned.trim().toString())
            }
            noteMap[comment.getId()] = note

            if (comment.getId() == parent.getId()) {
                note.setLevel(parent.getLevel())
                note.setParentId(parent.getParentId())
                if (comment.getDate().isNotEmpty()) {
                    val d = dateFormat.parse(comment.getDate())
                    // A null parse result gives timestamp 0, unlike the current-time fallback in
                    // buildCommentTree.
                    note.setTimestamp(d?.time ?: 0)
                }

                childrenMap[comment.getId()]?.let {
                    note.setChildren(it)
                }

                replies += note
            } else {
                note.setParentId(comment.getParentId())
                val replyChildren = childrenMap[comment.getParentId()] ?: mutableListOf()

                // Shadows the parameter: this is the node already built for this comment's parent
                // id, if seen yet.
                val parent = noteMap[comment.getParentId()]
                if (parent != null) {
                    note.setLevel(parent.getLevel() + 1)
                    parent.setChildren(replyChildren)
                }

                replyChildren += note
                childrenMap[comment.getParentId()] = replyChildren

                childrenMap[note.getId()]?.let {
                    note.setChildren(it)
                }
            }
        }

        return replies
    }

    fun setCommenter(commenter: Commenter?) {
        this.commenter = commenter
    }
}
