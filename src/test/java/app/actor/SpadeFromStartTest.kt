package app.actor

import android.os.Looper
import app.grandpa.GrandpaDigging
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

/** The spade, from the HUD's actions button on a summer day, picked until a dig reaches the deep dig: that dig ends and the idle follows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class SpadeFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theDeepDigEndsAndTheIdleFollows() {
        val win = startWindow()
        val village = village(win)
        val hud = win.glView.hud as PhoneScreenController
        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        village.context.momentController.setInstantLocalTimeMs(Instant.parse("2024-06-21T10:00:00Z").toEpochMilli())
        val toggle = hud.children.filterIsInstance<LandscapeActionsButton>().single()
        assertTrue(idleUntil { "spade" in village.actionIds && toggle.isVisible })
        // The HUD's buttons take their places for the summer's actions.
        idleUntil(3000) { false }
        val grandpa = village.life.grandpaActor.getScript() as app.grandpa.GameController
        var deep = false
        // A dig goes deep in about one of two; each dig has at most 20 minutes of the village's clock.
        for (attempt in 0 until 12) {
            if (!hud.getActionsPanel().isVisible) tap(surface, toggle)
            assertTrue(idleUntil { hud.getActionsPanel().isVisible })
            tap(surface, buttons(hud.getActionsPanel()).single { it.name == "spade" })
            val digging = grandpa.getActiveScript() as GrandpaDigging
            for (i in 0 until 12000) {
                if (digging.isFinished) break
                deep = deep || digging.currentCmd is GrandpaDigging.DigDeepAction
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            assertTrue("$digging ${digging.tracks[0]}", digging.isFinished && !digging.isCancelled)
            if (deep) break
        }
        assertTrue(deep && grandpa.getActiveScript() is script.DelayScript)
    }

    private fun buttons(o: DisplayObject): List<RsButton> =
        if (o is RsButton) listOf(o) else if (o is Container) o.children.flatMap { buttons(it) } else emptyList()
}
