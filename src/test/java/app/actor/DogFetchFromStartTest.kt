package app.actor

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import java.time.Duration
import java.time.Instant

/** On a winter day the grandpa picks the fetch game while the dog is away from its bench: the game ends and the idle follows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class DogFetchFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theFetchGamePickedWhileTheDogIsAwayEnds() {
        val village = village(startWindow())
        village.context.momentController.setInstantLocalTimeMs(Instant.parse("2024-01-15T12:00:00Z").toEpochMilli())
        val grandpa = village.life.grandpaActor.getScript() as app.grandpa.GameController
        idleUntil(60000) { grandpa.isIdling() }
        geometry.DebugFlags.suppressActions = true
        val dog = village.life.dogActor.script as app.dog.ScheduledScriptActor
        // The dog's bench script has ended: it waits off the scene for its next one.
        assertTrue(play(1200) { dog.getCurrentScript() !is app.dog.BenchEntranceScript })
        // As the grandpa picks it by himself (GameController, action 7).
        grandpa.runActionWithCallback(village.life.dogActor, 0) { }
        val game = grandpa.getActiveScript() as app.grandpa.GrandpaDogPlay
        val ended = play(600) { game.isFinished }
        assertTrue(game.toString(), ended && !game.isCancelled)
        assertTrue(grandpa.isIdling())
    }

    /** Runs the village's clock for up to [seconds], until [done]. */
    private fun play(seconds: Int, done: () -> Boolean): Boolean {
        repeat(seconds * 10) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return done()
    }
}
