/*
 * Tests tapping both of the station's eggs, highest id first. Afterwards the missing count must
 * fall by two to 14 and the badge must follow. The overlay hint must then name the ocean landscape
 * as the place of the next missing egg. find collects every EggSprite regardless of visibility,
 * and texts reads only visible text.
 */
package badges

import app.street.openFromStart
import egg.EggSprite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication

/** The station's last egg tapped: nothing throws, the badge counts it, and the hint points to the ocean, which holds the next missing egg. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class LastEggFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theStationsLastEggTappedPointsToTheOcean() {
        components.AppComponents.preferences().putBoolean("egg_hunt_enabled", true)
        val station = openFromStart("com.yowindow.station")
        // The station holds two eggs; the test waits until both sprites exist before reading them.
        assertTrue(idleUntil(20000) { find(station.view).size == 2 })
        val eggs = find(station.view)
        val win = app.street.startedActivity!!.mainFragment()!!.windowController
        val badges = (win.glView.hud as app.hud.TabletScreenController).getBadgeContainer()
        assertTrue(idleUntil(10000) { badges.children.any { it is EggHuntBadge } })
        val badge = badges.children.first { it is EggHuntBadge }
        // The same GL surface receives every tap in the loop below.
        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        // Egg 14 first, then 13: the station's last.
        for (egg in eggs.sortedByDescending { it.egg.id }) tap(surface, egg)
        // 16 minus the station's two found eggs leaves 14 missing.
        assertEquals(14, station.context.eggHunt.findMissingEggsCount())
        // The badge redraw can lag behind the model, so its text is polled.
        assertTrue(idleUntil { texts(badge).firstOrNull() == "14" })
        val overlay = win.controller!!.landscapeController!!.nest.getOverlay()
        // With the station cleared, the hint moves on to the landscape that holds the next missing
        // egg.
        assertTrue(idleUntil { texts(overlay).contains("Look for eggs in Ocean landscape") })
    }

    private fun find(o: DisplayObject): List<EggSprite> =
        if (o is EggSprite) listOf(o) else if (o is Container) o.children.flatMap { find(it) } else emptyList()

    private fun texts(o: DisplayObject): List<String> =
        (if (o is text.TextField) listOf(o.text) else emptyList()) +
            (if (o is Container) o.children.filter { it.isVisible }.flatMap { texts(it) } else emptyList())
}
