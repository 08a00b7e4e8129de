/*
 * Drives the village from app start through the HUD. It sets a June morning, waits until the
 * scythe is offered and the actions toggle is visible, opens the panel and taps the scythe button.
 * It then steps the main looper in 100 ms slices until the mowing script finishes. The script must
 * end on its own rather than by cancellation, and the grandpa's next script must be the idle
 * delay.
 */
package app.actor

import android.os.Looper
import app.hud.LandscapeActionsButton
import app.hud.PhoneScreenController
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication
import java.time.Duration
import java.time.Instant

/** The scythe, from the HUD's actions button on a summer day in dry weather: the mowing ends and the idle follows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class ScytheFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theMowingEndsAndTheIdleFollows() {
        val win = startWindow()
        val village = village(win)
        val hud = win.glView.hud as PhoneScreenController
        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        village.context.momentController.setInstantLocalTimeMs(Instant.parse("2024-06-21T10:00:00Z").toEpochMilli())
        // single() fails the test if the HUD holds no actions toggle or more than one.
        val toggle = hud.children.filterIsInstance<LandscapeActionsButton>().single()
        assertTrue(idleUntil { "scythe" in village.actionIds && toggle.isVisible })
        // The HUD's buttons take their places for the summer's actions.
        idleUntil(3000) { false }
        tap(surface, toggle)
        assertTrue(idleUntil { hud.getActionsPanel().isVisible })
        val grandpa = village.life.grandpaActor.getScript() as app.grandpa.GameController
        tap(surface, buttons(hud.getActionsPanel()).single { it.name == "scythe" })
        // Read straight after the tap, so the cast fails unless the scythe started the mowing
        // script at once.
        val mowing = grandpa.getActiveScript() as app.grandpa.MowerActor
        // At most 20 minutes of the village's clock (the stand-in's weather is dry).
        for (i in 0 until 12000) {
            if (mowing.isFinished) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // The message is the script's own text, which shows its state if it never finished.
        assertTrue(mowing.toString(), mowing.isFinished && !mowing.isCancelled)
        // After a finished scene, the grandpa's active script is a DelayScript.
        assertTrue(grandpa.getActiveScript() is script.DelayScript)
    }

    /**
     * Gathers every RsButton in the display tree depth-first, in child order; leaves that are not
     * buttons add nothing.
     */
    private fun buttons(o: DisplayObject): List<RsButton> =
        if (o is RsButton) listOf(o) else if (o is Container) o.children.flatMap { buttons(it) } else emptyList()
}
