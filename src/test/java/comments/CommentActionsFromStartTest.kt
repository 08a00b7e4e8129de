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

/** One's own comment is deleted once the undo time is over; others' are reported and blocked, each on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class CommentActionsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun ownCommentIsDeletedAndOthersAreReportedAndBlocked() {
        val thread = CommentsThread()
        thread.signInAndPost(thread.send("Mine"), "Mine")

        thread.menu("Mine", "Delete")
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        assertTrue(idleUntil { standIn.server.commentsOn("/l/101").none { it.endsWith("Mine") } })

        thread.menu("Lovely meadow in the morning fog", "Report")
        assertTrue(idleUntil { standIn.server.blockedBy("Dee") == listOf("Ann") })
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(thread.card).nextStartedActivity.action)

        thread.menu("The fog lifts by nine", "Block")
        assertTrue(idleUntil { standIn.server.blockedBy("Dee").contains("Bob") && thread.comment("The fog lifts by nine") == null })
    }
}
