package comments

import org.junit.Rule
import yo.dev.StandInServerRule
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** One's own comment is deleted once the undo time is over, and a reply brought back by Undo stands where it stood; others' are reported and blocked, each on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class CommentActionsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun ownCommentIsDeletedAndOthersAreReportedAndBlocked() {
        val thread = CommentsThread()
        thread.signInAndPost(thread.send("Mine"), "Mine")

        // A reply deleted and brought back with Undo stands again where it stood among the replies
        // (two replies, then the thread opened anew).
        thread.reply("Lovely meadow in the morning fog", "Me too")
        // The second reply is sent only after the first shows, so the two keep their order.
        assertTrue(idleUntil { thread.comment("Me too") != null })
        thread.reply("Lovely meadow in the morning fog", "And me")
        // Both replies must reach the server before the thread is reopened, so the new thread
        // loads them from there.
        assertTrue(idleUntil { standIn.server.commentsOn("/l/101").containsAll(listOf("Dee: Me too", "Dee: And me")) })
        val again = CommentsThread()
        assertTrue(idleUntil { again.comment("And me") != null })
        // A snapshot of the row texts, compared once the undo has run.
        val order = again.texts()
        again.menu("Me too", "Delete")
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        var undo: View? = null
        // The Undo control is looked up by its text anywhere in the card's window, polling until
        // it is shown.
        assertTrue(idleUntil { undo = find(again.card.window.decorView, "Undo"); undo != null })
        undo!!.performClick()
        // Equality with the snapshot means the restored reply is back at its old place among the
        // replies.
        assertTrue(idleUntil { again.texts() == order })

        thread.menu("Mine", "Delete")
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        // Polled, because the server delete happens only once the undo time is over.
        assertTrue(idleUntil { standIn.server.commentsOn("/l/101").none { it.endsWith("Mine") } })

        thread.menu("Lovely meadow in the morning fog", "Report")
        // Reporting Ann also puts her on Dee's blocked list, which then holds only her.
        assertTrue(idleUntil { standIn.server.blockedBy("Dee") == listOf("Ann") })
        // Report also opens a system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(thread.card).nextStartedActivity.action)

        thread.menu("The fog lifts by nine", "Block")
        // Blocking Bob must both reach the server and hide his comment in the open thread.
        assertTrue(idleUntil { standIn.server.blockedBy("Dee").contains("Bob") && thread.comment("The fog lifts by nine") == null })
    }

    /**
     * Depth first, it returns the first match; a view must be shown, not just present, so hidden
     * copies of the text are skipped.
     */
    private fun find(view: View, text: String): View? {
        if (view is android.widget.TextView && view.text?.toString() == text && view.isShown) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
