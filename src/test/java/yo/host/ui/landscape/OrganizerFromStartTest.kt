/*
 * Opens the landscape catalogue through the HUD's landscape button and checks its items: the
 * premium "Old town" shows a lock and no trial badge, and more than one item is unlocked. Picking
 * "Town" changes the home's landscape id and hides the catalogue; the window then replaces its
 * landscape with the default one and shows no dialog. Local idle and tap helpers drive the looper
 * with real-time sleeps.
 */
package yo.host.ui.landscape

import org.junit.Rule
import yo.dev.StandInServerRule
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.hud.LandscapeButton
import app.hud.PhoneScreenController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import organizeritems.LandscapeItemViewHolder
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The landscape catalogue, opened by the HUD's landscape button over the home landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class OrganizerFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theLandscapeButtonOpensTheCatalogueAndAPickedLandscapeOpensInTheWindow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = activity.mainFragment()!!
        val win = main.windowController
        val lm = YoModel.locationManager
        val ready = System.currentTimeMillis() + 15000
        // Waits up to 15 seconds for the selected location's info, since the button tapped next
        // needs it.
        while (app.location.LocationInfoCache.find(lm.resolveId(lm.selectedId)) == null && System.currentTimeMillis() < ready) idle(50)
        // Gives the HUD time to lay out before its button's position is read.
        idle(300)
        val hud = win.glView.hud as PhoneScreenController
        // single fails the test if the HUD has no landscape button or more than one.
        val button = hud.children.filterIsInstance<LandscapeButton>().single()
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), button)

        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        val end = System.currentTimeMillis() + 15000
        var items = emptyList<LandscapeItemViewHolder>()
        // Polls the visible holders for up to 15 seconds until "Old town" is among them; the
        // single call below fails if it never appears.
        while (System.currentTimeMillis() < end) {
            idle(50)
            items = holders(organizer.requireView())
            if (items.any { title(it) == "Old town" }) break
        }
        assertTrue(organizer.isVisible)
        // The showcase's premium landscape stays locked for an unpaid user (no trial).
        val premium = items.single { title(it) == "Old town" }.itemView
        assertEquals(View.VISIBLE, premium.findViewById<View>(R.id.lock).visibility)
        assertNotEquals(View.VISIBLE, premium.findViewById<View>(R.id.trial).visibility)
        val before = YoModel.landscapeManager.findLandscapeIdForLocationId("#home")
        // An item counts as free when its lock is not visible.
        val free = items.filter { it.itemView.findViewById<View>(R.id.lock).visibility != View.VISIBLE }
        assertTrue("${items.size} items", free.size > 1)
        // Used only in the failure message of the id comparison.
        val titles = free.map { it.itemView.findViewById<android.widget.TextView>(R.id.title).text.toString() }
        // A landscape other than the home's own is picked; its scene is not in the app, so the
        // window opens the default landscape in its place (Station and Ocean need their art, a
        // showcase landscape its download).
        val pick = free.first { h -> h.itemView.findViewById<android.widget.TextView>(R.id.title).text.toString() == "Town" }
        // The nest and its landscape are captured before the click, so the wait below can see the
        // swap.
        val nest = win.controller.landscapeController.nest
        val old = nest.landscape
        pick.itemView.performClick()
        idle(2000)

        val chosen = YoModel.landscapeManager.findLandscapeIdForLocationId("#home")
        assertNotEquals(titles.toString(), before, chosen)
        assertTrue(organizer.isHidden)
        // The window shows the landscape of the finished open task.
        val shown = System.currentTimeMillis() + 20000
        // Compares by identity for up to 20 seconds, because the new landscape replaces the object
        // in the nest.
        while (nest.landscape === old && System.currentTimeMillis() < shown) idle(100)
        assertNotSame(old, nest.landscape)
        assertEquals(YoModel.landscapeManager.defaultLandscapeId, nest.landscape.infoOrNull?.id)
        // A free landscape opens with no trial dialog.
        idle(500)
        assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
    }

    private fun title(h: LandscapeItemViewHolder) = h.itemView.findViewById<android.widget.TextView>(R.id.title).text.toString()

    private fun holders(v: View): List<LandscapeItemViewHolder> {
        // Keeps only holders of LandscapeItemViewHolder type; others are dropped.
        val own = if (v.parent is RecyclerView) listOfNotNull((v.parent as RecyclerView).getChildViewHolder(v) as? LandscapeItemViewHolder) else emptyList()
        return own + if (v is ViewGroup) (0 until v.childCount).flatMap { holders(v.getChildAt(it)) } else emptyList()
    }

    /**
     * Sleeps in 20 ms steps and advances the looper 50 ms each time until the given real time
     * passes.
     */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
    }

    /** A tap at the middle of the HUD's view, through the GL surface. */
    private fun tap(surface: View, target: DisplayObject) {
        // Takes the centre from width and height as given, without the scale division that the
        // shared tap helper applies.
        val p = target.localToGlobal(floatArrayOf(target.width / 2, target.height / 2), FloatArray(2))
        val t = SystemClock.uptimeMillis()
        for ((action, dt) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L)) {
            val e = MotionEvent.obtain(t, t + dt, action, p[0], p[1], 0)
            surface.dispatchTouchEvent(e)
            e.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
