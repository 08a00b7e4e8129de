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

/** The village as it opens from the start plays each action the HUD offers, then a minute on, then a summer game with the dog, a swim and the artist: its looper throws nothing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class VillagePlaysFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun eachOfferedActionPlaysAndTheVillagePlaysOnWithoutThrowing() {
        val win = startWindow()
        val village = village(win)
        val hud = win.glView.hud as PhoneScreenController
        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        val grandpa = village.life.grandpaActor.getScript() as app.grandpa.GameController
        val toggle = hud.children.filterIsInstance<LandscapeActionsButton>().single()
        assertTrue(idleUntil { toggle.isVisible })
        for (i in village.actionIds.indices) {
            if (!hud.getActionsPanel().isVisible) tap(surface, toggle)
            assertTrue(idleUntil { hud.getActionsPanel().isVisible })
            val button = buttons(hud.getActionsPanel())[i]
            tap(surface, button)
            assertTrue(button.name, !grandpa.isIdling())
            // The action plays a minute of the village's clock, or to its end; the next one takes over.
            play(60) { grandpa.isIdling() }
        }
        // A minute of the village's clock.
        play(60) { false }
        // A summer day: the grandpa plays fetch with the dog for a minute.
        village.context.momentController.setInstantLocalTimeMs(Instant.parse("2024-06-21T10:00:00Z").toEpochMilli())
        play(5) { false }
        village.performAction("dog_play")
        play(60) { false }
        // He goes for a swim: out of the house, to the water, in.
        village.performAction("swim")
        play(60) { false }
        // The grandpa paints by his tree: his offset is passed as one number.
        village.performAction("artist")
        play(60) { false }
    }

    /** Runs the village's clock for up to [seconds], until [done]; what the main looper throws fails the test. */
    private fun play(seconds: Int, done: () -> Boolean): Boolean {
        repeat(seconds * 10) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        return done()
    }

    private fun buttons(o: DisplayObject): List<RsButton> =
        if (o is RsButton) listOf(o) else if (o is Container) o.children.flatMap { buttons(it) } else emptyList()
}
