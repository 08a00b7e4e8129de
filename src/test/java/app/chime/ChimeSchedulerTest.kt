/*
 * Checks that the noon chime starts the melody at once, and starts the hour chime only after 5000
 * has passed on the landscape ticker.
 */
package app.chime

import audio.SoundManager
import audio.SoundPool2
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.AppContext

@RunWith(RobolectricTestRunner::class)
class ChimeSchedulerTest {
    @Test
    fun noonPlaysTheMelodyAndTheHourChimesFollowOnTheLandscapeTicker() {
        val context = AppContext(Renderer())
        val chimes = ChimeScheduler(SoundManager("sound"), context)
        // soundPlayer is private, so reflection reads it to see which sounds have started.
        val pool = ChimeScheduler::class.java.getDeclaredField("soundPlayer")
            .apply { isAccessible = true }.get(chimes) as SoundPool2
        fun started(name: String) = pool.getOrCreateSound("core/$name").isStarted

        chimes.playHourChime(12)
        assertTrue(started("chimes_melody"))
        assertFalse(started("chimes_1_hour"))
        val ticker = context.engine.ticker
        ticker.tick(2000)
        ticker.tick(2999)
        assertFalse(started("chimes_1_hour"))
        // 2000 + 2999 + 1 = 5000: the hour chime is still off at 4999 and starts at this total.
        ticker.tick(1)
        assertTrue(started("chimes_1_hour"))
    }
}
