/*
 * Tests the egg hunt on the station landscape with the option on. It collects every EggSprite in
 * the landscape view, waits for the tablet's egg badge and checks that it reads 16. One tap on the
 * first egg must mark it found, hide it, lower the missing count to 15, and store its id as the
 * only entry in the egg hunt options JSON. The badge must then show 15. find walks the whole tree
 * whether visible or not, while texts reads only visible text.
 */
package badges

import org.junit.Rule
import yo.dev.StandInServerRule
import app.street.openFromStart
import egg.EggSprite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import server.standin.StandInServer
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.EggHuntOptions

/** With the egg hunt option on, the station hides its eggs, a tap finds one and the tablet's egg badge counts down. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class EggHuntFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun aTappedEggIsFoundAndTheBadgeCountsIt() {
        components.AppComponents.preferences().putBoolean("egg_hunt_enabled", true)
        val station = openFromStart("com.yowindow.station")
        val hunt = station.context.eggHunt
        assertTrue(hunt.isEnabled)
        val eggs = ArrayList<EggSprite>()
        // Polls until sprites appear; polls that find none add nothing, so the list ends up
        // holding a single poll's result.
        assertTrue(idleUntil(20000) { eggs.addAll(find(station.view)); eggs.isNotEmpty() })
        val win = app.street.startedActivity!!.mainFragment()!!.windowController
        val badges = (win.glView.hud as app.hud.TabletScreenController).getBadgeContainer()
        assertTrue(idleUntil(10000) { badges.children.any { it is EggHuntBadge } })
        val badge = badges.children.first { it is EggHuntBadge }
        // Before any egg is found, 16 is the full count.
        assertEquals("16", texts(badge).first())

        // The tap goes through the GL surface, so the egg must be on screen where the touch can
        // hit it.
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), eggs[0])
        // Found state and hiding are asserted with no idling, so they must happen during the touch
        // handling itself.
        assertTrue(eggs[0].egg.isFound)
        assertFalse(eggs[0].isVisible)
        assertEquals(15, hunt.findMissingEggsCount())
        // The stored JSON lists only found ids, here just the one egg.
        assertEquals("{\"found\":[${eggs[0].egg.id}]}", EggHuntOptions.getJsonString())
        // The badge may redraw later than the model changes, so its text is polled.
        assertTrue(idleUntil { texts(badge).firstOrNull() == "15" })
    }

    private fun find(o: DisplayObject): List<EggSprite> =
        if (o is EggSprite) listOf(o) else if (o is Container) o.children.flatMap { find(it) } else emptyList()

    private fun texts(o: DisplayObject): List<String> =
        (if (o is text.TextField) listOf(o.text) else emptyList()) +
            (if (o is Container) o.children.filter { it.isVisible }.flatMap { texts(it) } else emptyList())
}
