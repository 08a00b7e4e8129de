package comments

import org.junit.Rule
import yo.dev.StandInServerRule
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import org.robolectric.Robolectric
import yo.app.R
import yo.host.ui.options.comments.BlockedCommentersActivity

/** The blocked commenters screen lists whom the user blocked in a thread; unblocking reaches the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class BlockedCommentersFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun blockedCommentersAreListedAndUnblocked() {
        val thread = CommentsThread()
        // send returns the sign-in intent, and signInAndPost finishes the sign-in and posts the
        // same text.
        thread.signInAndPost(thread.send("Hi"), "Hi")
        thread.menu("The fog lifts by nine", "Block")
        // Waits for the server's record of whom the signed-in user Dee has blocked to become
        // exactly Bob.
        assertTrue(idleUntil { standIn.server.blockedBy("Dee") == listOf("Bob") })

        // Nothing in the app opens the screen (its settings entry is missing): the test opens it.
        val screen = Robolectric.buildActivity(BlockedCommentersActivity::class.java).setup().get()
        val blocked = screen.findViewById<RecyclerView>(R.id.list)
        // The list fills asynchronously, so the test polls until a row with Bob's name appears.
        assertTrue(idleUntil { CommentsThread.row(blocked, R.id.text, "Bob") != null })
        CommentsThread.row(blocked, R.id.text, "Bob")!!.findViewById<View>(R.id.button).performClick()
        // Both the server-side unblock and the removal of the row are awaited together.
        assertTrue(idleUntil { standIn.server.blockedBy("Dee").isEmpty() && CommentsThread.row(blocked, R.id.text, "Bob") == null })
    }
}
