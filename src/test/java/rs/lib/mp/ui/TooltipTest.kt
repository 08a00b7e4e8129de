/*
 * Checks where a Tooltip sits under its anchor and how it ends. A tap on it leads to state 2 and
 * hides it. One left alone reaches state 3 once its timeout has passed on the looper's fake clock,
 * and a later dismiss leaves that state unchanged.
 */
package rs.lib.mp.ui

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Renderer

@RunWith(RobolectricTestRunner::class)
class TooltipTest {
    @Test
    fun tooltipEndsDismissedOnATapAndTimedOutWhenLeftAlone() {
        // A 400 by 800 surface gives the stage a size to lay the tooltips out in.
        val renderer = Renderer().apply { onSurfaceCreated(400, 800) }
        val stage = renderer.stage
        val states = ArrayList<Int>()
        val tapped = Tooltip().apply { setText("Tap here"); setOffset(10f) }
        tapped.dStateChanged.add { t: Tooltip -> states.add(t.state) }
        stage.addChild(tapped)
        tapped.show()
        // The anchor spans x 100 to 140 and y 50 to 90. Its centre at 120 gives x = 120 minus half
        // the tooltip's width, and its bottom at 90 plus the offset of 10 gives y = 100.
        tapped.setBounds(Rectangle(100f, 50f, 40f, 40f))
        // centred under the anchor, offset lower
        assertEquals(120f - tapped.width / 2, tapped.x, 0.001f)
        assertEquals(100f, tapped.y, 0f)
        stage.dispatchMotion(MotionEvent(0, tapped.x + 1f, tapped.y + 1f))
        assertEquals(listOf(2), states)
        assertEquals(false, tapped.isVisible)

        val idle = Tooltip().apply { setTimeoutMs(10000L) }
        stage.addChild(idle)
        idle.show()
        // After 9000 ms the 10000 ms timeout has not run out, so the state is still 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000))
        assertEquals(1, idle.state)
        // Another 1500 ms brings the clock to 10500 ms, past the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(3, idle.state)
        // a dismiss after the timeout changes nothing
        idle.dismiss()
        assertEquals(3, idle.state)
    }
}
