package comments

import android.accounts.AccountManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.hud.LandscapeButton
import app.hud.PhoneScreenController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.app.R
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel

/** J30: a showcase landscape's card opens its comments; the thread is read from the server, and a post first asks for a sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class CommentsFromStartTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun theCardsCommentsShowTheThreadAndAPostAsksForSignIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = activity.mainFragment()!!
        val win = main.windowController
        val lm = YoModel.locationManager
        idleUntil { app.location.LocationInfoCache.find(lm.resolveId(lm.selectedId)) != null }
        val settle = System.currentTimeMillis() + 500
        idleUntil { System.currentTimeMillis() > settle }
        val hud = win.glView.hud as PhoneScreenController
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), hud.children.filterIsInstance<LandscapeButton>().single())
        assertTrue(idleUntil { main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.view != null })
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        assertTrue(idleUntil { row(organizer.requireView(), R.id.title, "Meadow") != null })
        row(organizer.requireView(), R.id.title, "Meadow")!!.findViewById<View>(R.id.action_button).performClick()
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LandscapeCardActivity::class.java.name, started.component?.className)
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, started).setup().get()

        card.findViewById<View>(R.id.comments).performClick()
        val list = card.findViewById<RecyclerView>(R.id.comments_list)
        assertTrue(idleUntil { row(list, R.id.comment_text, "The fog lifts by nine") != null })
        assertEquals("Ann", row(list, R.id.comment_text, "Lovely meadow in the morning fog")!!.findViewById<TextView>(R.id.comment_author).text)

        // Posting asks for a sign-in first; the account chooser (the sign-in stand-in) opens.
        card.findViewById<EditText>(R.id.editor).setText("Hello from the card")
        card.findViewById<View>(R.id.send).performClick()
        assertTrue(idleUntil { shadowOf(card).peekNextStartedActivity() != null })
        val signIn = shadowOf(card).nextStartedActivity
        assertEquals(AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null).component, signIn.component)
        assertTrue(server.commentsOn("/l/101").none { it.endsWith("Hello from the card") })
    }

    /** The row under [root] whose view [id] shows [text]. */
    private fun row(root: View, id: Int, text: String): View? {
        if (root is ViewGroup) for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if ((child.findViewById<View>(id) as? TextView)?.text?.toString() == text && child.parent is RecyclerView) return child
            row(child, id, text)?.let { return it }
        }
        return null
    }
}
