/*
 * Opens the station landscape through the shared openFromStart helper, then taps the tablet HUD's
 * egg badge. It expects an alert dialog titled "Idea" whose message starts with "Look for eggs
 * in". Before the tap it checks that the hunt's next missing egg lies in the station itself, which
 * is the state this hint belongs to.
 */
package badges

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.street.openFromStart
import app.street.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication

/** A tap on the egg badge while the station still hides its eggs shows the hint alert over the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class EggHintFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theEggBadgesHintShows() {
        components.AppComponents.preferences().putBoolean("egg_hunt_enabled", true)
        // Besides returning the station, openFromStart leaves startedActivity set, and the next
        // line reads it.
        val station = openFromStart("com.yowindow.station")
        val win = startedActivity!!.mainFragment()!!.windowController
        val badges = (win.glView.hud as app.hud.TabletScreenController).getBadgeContainer()
        assertTrue(idleUntil { badges.children.any { it is EggHuntBadge && it.isVisible && it.width > 0 } })
        // Precondition: the next missing egg's landscape id is the station's own id, so the hint
        // concerns the landscape already on screen.
        assertEquals(station.info!!.id, station.context.eggHunt.findNextMissingEgg(station.info!!.id)!!.landscapeId)
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), badges.children.first { it is EggHuntBadge })
        // The dialog appears some time after the tap, so the test idles until it is showing.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The title view id comes from the AppCompat alert layout, not from the app.
        assertEquals("Idea", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Look for eggs in"))
    }
}
