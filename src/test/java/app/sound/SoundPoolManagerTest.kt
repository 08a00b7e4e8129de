/*
 * Runs SoundPoolManager against Robolectric's shadow SoundPool. The tests report load completion
 * with notifyPathLoaded, idle the main looper so queued work runs, and read playbacks back from
 * the shadow. They check four things: a sound plays only after its load succeeds, a loop plays
 * again after a mute unless it was stopped, isActive follows the loops still playing, and a failed
 * load never plays.
 */
package app.sound

import android.os.Looper
import audio.SoundManager
import audio.SoundPoolFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoundPoolManagerTest {
    private val manager = SoundManager("sound")
    private val pool = SoundPoolFactory.create(manager) as SoundPoolManager

    /**
     * Runs everything queued on the main looper, so each test idles after play, stop or a volume
     * change before it asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reports the load result for path to the shadow pool, then idles so the manager's reaction to
     * it has run.
     */
    private fun loaded(path: String, success: Boolean = true) {
        shadowOf(pool.soundPool).notifyPathLoaded(path, success)
        idle()
    }

    private fun playbacks(path: String) = shadowOf(pool.soundPool).getPathPlaybacks(path)

    @Test
    fun aSoundPlaysOnceLoadedAndALoopStopsWhenMutedAndStartsAgain() {
        val path = "/sdcard/door.ogg"
        pool.play(path, 0.5f, 0f, 0)
        idle()
        // Until the load is reported, play has not reached the pool.
        assertFalse(shadowOf(pool.soundPool).wasPathPlayed(path))
        loaded(path)
        assertEquals(1, playbacks(path).size)

        val loopPath = "/sdcard/ocean.ogg"
        val loop = pool.createLoop(loopPath)
        loop.play()
        idle()
        loaded(loopPath)
        // A loop count of -1 is SoundPool's play-forever value.
        assertEquals(-1, playbacks(loopPath).single().loop)
        assertTrue(pool.isActive())

        // Muting and then unmuting starts the loop again, which makes a second playback; once the
        // loop is stopped, a later volume change starts none.
        manager.volume = 0f
        idle()
        manager.volume = 1f
        idle()
        assertEquals(2, playbacks(loopPath).size)

        loop.stop()
        idle()
        manager.volume = 0.5f
        idle()
        assertEquals(2, playbacks(loopPath).size)
    }

    @Test
    fun thePoolStaysActiveWhileALoopPlaysThoughAnotherSoundWasStoppedTwice() {
        val door = pool.getOrCreateSound("/sdcard/door.ogg")
        door.play()
        val loop = pool.createLoop("/sdcard/ocean.ogg")
        loop.play()
        idle()
        // Stopping the same sound twice must not leave the pool inactive while the loop still
        // plays.
        door.stop()
        door.stop()
        idle()
        assertTrue(pool.isActive())
        loop.stop()
        // No idle comes first, so isActive is already false as soon as stop returns.
        assertFalse(pool.isActive())
    }

    @Test
    fun aSoundThatFailsToLoadNeverPlays() {
        val path = "/sdcard/missing.ogg"
        pool.play(path, 1f, 0f, 0)
        idle()
        loaded(path, success = false)
        val sound = pool.getOrCreateSound(path)
        assertTrue(sound.loadTask.isFinished)
        assertFalse(sound.loadTask.isSuccess)
        assertFalse(shadowOf(pool.soundPool).wasPathPlayed(path))
    }
}
