/*
 * Checks fling inertia on AlertButton. Pointer moves are fed in with fake time from Robolectric's
 * paused main looper, and the ScrollEvent deltas emitted after release are collected. A fast,
 * steady drag must keep scrolling the same way, with no step more than 1% above the one before,
 * and must stop with zero velocity. A drag that rests before the release must not scroll at all.
 */
package rs.lib.mp.ui

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.MotionEvent

@RunWith(RobolectricTestRunner::class)
class InertiaTest {
    /**
     * Advances the main looper's clock by ms and runs whatever falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun releasedFlingKeepsScrollingTheSameWaySlowerEachFrameUntilItStops() {
        val scroller = AlertButton()
        val steps = ArrayList<Float>()
        scroller.signal.add { e: AlertButton.ScrollEvent -> steps.add(e.delta) }
        scroller.begin(MotionEvent(0, 0f, 0f))
        // Five moves of 20 px each, 10 ms apart, give a speed of about 2 px per ms to the right.
        for (x in 1..5) {
            idle(10)
            scroller.update(MotionEvent(2, x * 20f, 0f))
        }
        scroller.finish()
        scroller.release()
        idle(5000)

        assertTrue(steps.size > 10)
        assertTrue(steps.all { it > 0f })
        assertTrue(steps.zipWithNext().all { (a, b) -> b <= a * 1.01f })
        assertEquals(0f, scroller.velocity, 0f)

        // a pointer that rested before lifting does not fling
        steps.clear()
        scroller.begin(MotionEvent(0, 0f, 0f))
        idle(10)
        scroller.update(MotionEvent(2, 50f, 0f))
        // The pointer rests for 200 ms without moving before it lifts.
        idle(200)
        scroller.finish()
        scroller.release()
        idle(1000)
        assertTrue(steps.isEmpty())
    }
}
