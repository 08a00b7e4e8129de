/*
 * Tests the replay path once every egg is found. It loads the app host, writes options that mark
 * all 16 eggs found and opens the station, whose two egg sprites are then all hidden. A tap on the
 * badge opens a dialog, and its positive button resets the hunt to 16 missing and shows the
 * sprites again. One more tap then finds an egg, bringing the count to 15.
 */
package badges

import androidx.appcompat.app.AlertDialog
import app.street.openFromStart
import egg.EggSprite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.EggHuntOptions

/** With every egg found, the badge's Play again → Yes shows the station's eggs again, and a tap finds one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class PlayAgainFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun playAgainShowsTheEggsOnScreen() {
        components.AppComponents.preferences().putBoolean("egg_hunt_enabled", true)
        oc.AppHost.loadHost(null)
        // The found list is written only after the host's load task finishes and before the
        // station opens, so the station starts with every egg already found.
        assertTrue(idleUntil(60000) { oc.AppHost.isLoadTaskFinished })
        // Builds {"found":[0,1,…,15]}: ids 0 through 15, all 16 eggs.
        EggHuntOptions.setJsonString("{\"found\":[${(0 until 16).joinToString(",")}]}")
        val station = openFromStart("com.yowindow.station")
        assertTrue(idleUntil(20000) { find(station.view).size == 2 })
        val eggs = find(station.view)
        // Found eggs stay in the view as sprites, only hidden, so the same list is reused after
        // the reset.
        assertTrue(eggs.none { it.isVisible })
        val win = app.street.startedActivity!!.mainFragment()!!.windowController
        val badges = (win.glView.hud as app.hud.TabletScreenController).getBadgeContainer()
        // The badge must be visible and laid out before the tap, or the touch would miss it.
        assertTrue(idleUntil { badges.children.any { it is EggHuntBadge && it.isVisible && it.width > 0 } })
        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        tap(surface, badges.children.first { it is EggHuntBadge })
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The reset is polled because it may complete after the click returns.
        assertTrue(idleUntil { station.context.eggHunt.findMissingEggsCount() == 16 })
        // The sprites held since before the reset must become visible again, so the reset reuses
        // them rather than making new ones.
        assertTrue(idleUntil { eggs.all { it.isVisible } })
        tap(surface, eggs[0])
        // Found right after the tap, with no idling: 16 missing minus one.
        assertEquals(15, station.context.eggHunt.findMissingEggsCount())
    }

    private fun find(o: DisplayObject): List<EggSprite> =
        if (o is EggSprite) listOf(o) else if (o is Container) o.children.flatMap { find(it) } else emptyList()
}
