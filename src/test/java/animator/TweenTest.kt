/*
 * Checks that a Tween moves a float through its getter and setter from its current value of 10 to
 * the target of 110 over 500 ms, reporting start and end but no cancel.
 */
package animator

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TweenTest {
    @Test
    fun playMovesThePropertyFromWhereItIsToTheTargetAndReportsTheEnds() {
        var x = 10f
        val events = ArrayList<String>()
        // The getter gives the tween its starting value of 10, and the setter writes each step
        // back into x.
        val tween = Tween({ x }, { x = it })
        tween.setDuration(500L)
        tween.addListener(object : UiSchemeController.Listener {
            override fun onAnimationStart(animation: UiSchemeController) { events.add("start") }
            override fun onAnimationRepeat(animation: UiSchemeController) {}
            override fun onAnimationEnd(animation: UiSchemeController) { events.add("end") }
            override fun onAnimationCancel(animation: UiSchemeController) { events.add("cancel") }
        })
        tween.setTarget(110f)
        tween.play()
        // 600 ms of looper time covers the whole 500 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(110f, x, 0f)
        assertEquals(listOf("start", "end"), events)
        // playing is false once the end has been reported.
        assertEquals(false, tween.playing)
    }
}
