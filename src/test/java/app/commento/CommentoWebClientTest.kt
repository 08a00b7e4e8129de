package app.commento

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The comments server is the stand-in, reached through the JVM's proxy and trust settings. */
@RunWith(RobolectricTestRunner::class)
class CommentoWebClientTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun aPostedCommentAndItsReplyAreReadBackAndABlockedCommenterIsHidden() {
        val client = CommentoWebClient()
        val path = "/l/102"
        val root = client.postComment("alice", path, "Nice <lake>", "root")!!
        // The returned html escapes the text and wraps it in a paragraph, while getText below
        // gives the text unescaped.
        assertEquals("<p>Nice &lt;lake&gt;</p>", root.getHtml())
        val reply = client.postComment("bob", path, "Thanks", root.getId()!!)!!
        assertEquals(root.getId(), client.requestContext(reply.getId()!!)!!.parentHex)

        val tree = client.subTreeCommentList("carol", path, "root")!!
        // From "root", only the top comment is counted; the reply is listed under the root's own
        // id.
        assertEquals(1, tree.totalCount)
        assertEquals("Nice <lake>", tree.comments.single().getText())
        assertEquals(1, client.subTreeCommentList("carol", path, root.getId()!!)!!.comments.size)

        val bob = client.fetchSelf("bob")!!.commenter!!
        assertTrue(client.blockCommenter("carol", bob.hex!!, reply.getId()!!)!!.success)
        assertEquals(listOf(bob.hex), client.blockedCommenters("carol")!!.commenters.map { it.hex })
        // After carol blocks bob, his reply is hidden from carol's view.
        assertTrue(client.subTreeCommentList("carol", path, root.getId()!!)!!.comments.isEmpty())

        // bob is not the author, so his attempt to delete alice's comment reports no success.
        assertFalse(client.deleteComment("bob", root.getId()!!)!!.success)
        assertTrue(client.deleteComment("alice", root.getId()!!)!!.success)
        // Once the root is deleted, the top level counts 0.
        assertEquals(0, client.subTreeCommentList("alice", path, "root")!!.totalCount)
    }
}
