/*
 * Tests posting from a showcase landscape's card through the shared CommentsThread helper. It
 * checks that Ann's comment shows with her name. Sending before sign-in yields the platform's
 * account chooser intent and posts nothing, and finishing the sign-in posts the text as Dee. A
 * reply typed into the reply panel under Ann's comment then appears in the thread and on the
 * server.
 */
package comments

import org.junit.Rule
import yo.dev.StandInServerRule
import android.accounts.AccountManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import commentsres.MenuItemIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.app.R

/** A showcase landscape's card opens its comments; posting asks for a sign-in (the stand-in's account chooser), then posts and replies. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class CommentsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theCardsCommentsShowTheThreadAndASignedInUserPostsAndReplies() {
        val thread = CommentsThread()
        assertEquals("Ann", thread.comment("Lovely meadow in the morning fog")!!.findViewById<TextView>(R.id.comment_author).text)

        val signIn = thread.send("Hello from the card")
        // The sign-in intent targets the same component as the platform's own account chooser
        // intent.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null).component, signIn.component)
        // Nothing reaches the server before sign-in.
        assertTrue(standIn.server.commentsOn("/l/101").none { it.endsWith("Hello from the card") })
        thread.signInAndPost(signIn, "Hello from the card")
        // Comments are recorded on the server as "author: text", here for the signed-in user Dee.
        assertTrue(standIn.server.commentsOn("/l/101").contains("Dee: Hello from the card"))

        // A reply through the reply panel hangs under Ann's comment.
        thread.comment("Lovely meadow in the morning fog")!!.findViewById<View>(R.id.comment_reply).performClick()
        val card = thread.card
        // The reply panel's input field appears only after the reply click, so the test polls
        // until it is shown.
        assertTrue(idleUntil { card.findViewById<View>(MenuItemIds.inputField)?.isShown == true })
        card.findViewById<EditText>(MenuItemIds.inputField).setText("Me too")
        card.findViewById<View>(MenuItemIds.sendButton).performClick()
        assertTrue(idleUntil { thread.comment("Me too") != null })
        // The reply must both show in the thread and reach the server.
        assertTrue(standIn.server.commentsOn("/l/101").contains("Dee: Me too"))
    }
}
