/*
 * Checks CommentTreeBuilder on a parsed comment response. Replies nest under their parents
 * whatever the list order, authors are looked up by commenter id, and levels count from the roots.
 * Creation dates are read as UTC, and a comment by an unknown commenter fails. `comment` and
 * `response` build the JSON, and `response` always carries the same two commenters.
 */
package comments2

import app.commento.model.CommentTree
import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommentTreeBuilderTest {
    /**
     * Builds one comment with a fixed creationDate; values go in unescaped, so they must not
     * contain quotes.
     */
    private fun comment(hex: String, parent: String, commenter: String, markdown: String = "", html: String = "") =
        """{"commentHex":"$hex","parentHex":"$parent","commenterHex":"$commenter","markdown":"$markdown","html":"$html","creationDate":"2024-05-01T10:00:00.000Z"}"""

    /**
     * totalCount is fixed at 2 whatever is passed, so the first test shows it is carried over, not
     * counted: 4 comments, total 2.
     */
    private fun response(vararg comments: String) = CommentTree.fromJson(JsonHelper.parseElement(
        """{"success":true,"totalCount":2,"isModerator":false,
           "commenters":{"c1":{"commenterHex":"c1","name":"Ann"},"c2":{"commenterHex":"c2","name":"Bob"}},
           "comments":[${comments.joinToString(",")}]}""") as JsonObject)

    @Test
    fun repliesNestUnderTheirRootsWhateverTheOrderOfTheList() {
        // Parent "root" marks a top-level comment; the reply `b` comes before root `r2` in the
        // list.
        val tree = response(
            comment("r1", "root", "c1", "first"),
            comment("a", "r1", "c2", html = "<p>reply <b>a</b></p>"),
            comment("b", "a", "c1", "reply b"),
            comment("r2", "root", "c2", "second"),
        )
        val roots = CommentTreeBuilder().buildCommentTree(tree.comments, tree.commenters)
        assertEquals(listOf("r1", "r2"), roots.map { it.id })
        val a = roots[0].children.single()
        // With no markdown, the text comes from the html with its tags dropped: "<p>reply
        // <b>a</b></p>" gives "reply a".
        assertEquals("reply a", a.text)
        assertEquals("Bob", a.author)
        assertEquals(1, a.level)
        val b = a.children.single()
        // `b` keeps its direct parent "a" as parentId while sitting at level 2.
        assertEquals("r1" to "a", roots[0].id to b.parentId)
        assertEquals(2, b.level)
        assertTrue(roots[1].children.isEmpty())
        assertEquals(2, tree.totalCount)
    }

    @Test
    fun aRootsDateIsReadAsUtcWhateverTheDevicesZone() {
        val zone = java.util.TimeZone.getDefault()
        // A zone away from UTC would change the result if the date were read in local time.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"))
        try {
            val tree = response(comment("r1", "root", "c1", "first"))
            assertEquals(1714557600000L, CommentTreeBuilder().buildCommentTree(tree.comments, tree.commenters)[0].getTimestamp())
        } finally {
            // Restored in `finally`, so the zone never leaks into other tests in the same JVM.
            java.util.TimeZone.setDefault(zone)
        }
    }

    @Test(expected = IllegalStateException::class)
    fun aCommentByAnUnknownCommenterIsRefused() {
        // "nobody" is not among the commenters, so building throws IllegalStateException.
        val tree = response(comment("r1", "root", "nobody", "x"))
        CommentTreeBuilder().buildCommentTree(tree.comments, tree.commenters)
    }
}
