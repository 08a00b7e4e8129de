/*
 * Opens the village from app start and opens the actions panel through the HUD toggle. It checks
 * that the panel's buttons match village.actionIds by name and in order. It also checks that the
 * season offers at least one action, but fewer than the manifest lists. It then taps the first
 * button and reads the grandpa controller's private currentScript by reflection before and after
 * the tap. The new script must be a running SpineWalkActor that finishes on its own and hands over
 * to a DelayScript.
 */
package app.actor

import org.junit.Rule
import yo.dev.StandInServerRule
import app.hud.LandscapeActionsButton
import app.hud.PhoneScreenController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import script.Script
import server.standin.StandInServer
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication

/** The village's actions as the HUD offers them, and the scenes they start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class VillageActionsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theActionsButtonListsTheSeasonsActionsAndOneOfThemPlaysItsScriptToItsEnd() {
        val win = startWindow()
        val village = village(win)
        val hud = win.glView.hud as PhoneScreenController
        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        assertTrue(idleUntil { hud.children.filterIsInstance<LandscapeActionsButton>().single().isVisible })
        tap(surface, hud.children.filterIsInstance<LandscapeActionsButton>().single())
        val panel = hud.getActionsPanel()
        assertTrue(idleUntil { panel.isVisible })
        val buttons = buttons(panel)
        val offered = village.actionIds
        // Printed only for the test log.
        println("Offered: $offered of ${village.info!!.manifest.actions!!.ids}")
        // Buttons are compared to actionIds by name and in order, so the panel must list the
        // actions in that same order.
        assertEquals(offered, buttons.map { it.name })
        // The upper bound excludes the full manifest list, so at least one manifest action must be
        // left out at the test's time.
        assertTrue(offered.size in 1 until village.info!!.manifest.actions!!.ids.size)

        val grandpa = village.life.grandpaActor.getScript() as app.grandpa.GameController
        // Read before the tap, so the identity check below detects a change; it may be null.
        val before = currentScript(grandpa)
        tap(surface, buttons.first())
        val scene = currentScript(grandpa)!!
        assertTrue(scene !== before)
        println("Action ${buttons.first().name}: ${scene.javaClass.simpleName}")
        // The action's own scene runs (not the idle delay that follows a scene), then ends by itself.
        assertTrue(scene is SpineWalkActor && scene.isRunning)
        // The message is the scene's text, which shows its state if it does not finish within the
        // limit.
        assertTrue(scene.toString(), idleUntil(90000) { scene.isFinished })
        assertTrue(!scene.isCancelled && currentScript(grandpa) is script.DelayScript)
    }

    /** Null while the controller is between scripts (before its first, or between a scene and its delay). */
    private fun currentScript(c: rs.lib.mp.gl.actor.ActorController): Script? =
        rs.lib.mp.gl.actor.ActorController::class.java.getDeclaredField("currentScript").apply { isAccessible = true }.get(c) as Script?

    private fun buttons(o: DisplayObject): List<RsButton> =
        if (o is RsButton) listOf(o) else if (o is Container) o.children.flatMap { buttons(it) } else emptyList()
}
