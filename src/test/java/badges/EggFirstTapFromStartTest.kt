/*
 * Tests the first tap on the egg badge with the default landscape loaded on a landscape tablet
 * layout. With the egg hunt preference on, it waits for the landscape stage and a laid-out,
 * visible egg badge. It taps the badge and expects the landscape overlay to show a hint naming the
 * station landscape. The texts helper reads only the visible text of the overlay's display tree.
 */
package badges

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.activity.MainActivity
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication

/** The egg badge's first tap on the default landscape at the start names the station, which hides missing eggs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class EggFirstTapFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theFirstTapAtTheStartShowsTheHint() {
        // The preference is written before the activity is built so the hunt is on from the first
        // start.
        components.AppComponents.preferences().putBoolean("egg_hunt_enabled", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        // The 60 s wait gives the default landscape time to load; the badge is tapped only once
        // the stage exists.
        assertTrue(idleUntil(60000) { win.controller?.landscapeController?.nest?.landscape?.stage != null })
        val badges = (win.glView.hud as app.hud.TabletScreenController).getBadgeContainer()
        // A width above zero means the badge has been laid out, so a tap at its place lands on it.
        assertTrue(idleUntil { badges.children.any { it is EggHuntBadge && it.isVisible && it.width > 0 } })
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), badges.children.first { it is EggHuntBadge })
        val overlay = win.controller!!.landscapeController!!.nest.getOverlay()
        // contains matches whole text fields, so the hint must equal this string exactly.
        assertTrue(idleUntil { texts(overlay).contains("Look for eggs in Station landscape") })
    }

    private fun texts(o: DisplayObject): List<String> =
        (if (o is text.TextField) listOf(o.text) else emptyList()) +
            (if (o is Container) o.children.filter { it.isVisible }.flatMap { texts(it) } else emptyList())
}
