/*
 * Drives a RandomLandscapeController whose download scheduling only records the delays it is asked
 * for. The first seeCurrent asks for a download at once. Once "a" and then "b" are offered and
 * seen, "b" is what RANDOM_ID resolves to and "a" is in history. The next download is then due
 * after NEXT_DOWNLOAD_DELAY_MS, and the controller's JSON restores its counter and history into a
 * new controller.
 */
package yo.lib.mp.model.landscape

import geometry.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.LandscapeManager

@RunWith(RobolectricTestRunner::class)
class RandomLandscapeControllerTest {
    /**
     * The delays passed to doScheduleNextDownload, in the order they were requested.
     */
    private val delays = ArrayList<Long>()

    private fun controller(manager: LandscapeManager) = object : RandomLandscapeController(manager) {
        override fun doScheduleNextDownload(delayMs: Long) {
            delays.add(delayMs)
        }
    }

    @Test
    fun theReadyLandscapeTakesOverAndTheCurrentOneGoesToHistory() {
        Platform.init()
        val manager = LandscapeManager()
        val random = controller(manager)
        manager.randomController = random

        random.seeCurrent()
        // With nothing ready yet, seeing the current landscape schedules a download with a delay
        // of 0.
        assertEquals(listOf(0L), delays)

        random.onNextReady("a")
        random.seeCurrent()
        random.onNextReady("b")
        // Once "b" is ready, the current "a" counts as expired until "b" is seen.
        assertTrue(random.isCurrentExpired())
        random.seeCurrent()
        assertEquals("b", manager.resolveLandscapeIdOrNull(LandscapeManager.RANDOM_ID))
        assertEquals(listOf("a"), random.historyList)
        assertFalse(random.isCurrentExpired())
        assertEquals(RandomLandscapeController.NEXT_DOWNLOAD_DELAY_MS, delays.last())

        val restored = controller(manager)
        restored.readJson(random.toJson())
        assertEquals(2, restored.counter)
        assertEquals(listOf("a"), restored.historyList)
    }
}
