/*
 * Drags a 100x500 panel through SwipeController with two states, a maximum offset of 400 and
 * overshoot off. The test presses, moves and releases with action codes 0, 2 and 1. It checks the
 * offset while dragging, the clamp at the last state, and the snap, completion and inversion
 * reported on release.
 */
package gesture

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Renderer
import widget.UiContainer

@RunWith(RobolectricTestRunner::class)
class SwipeControllerTest {
    @Test
    fun dragMovesTheOffsetWithinTheStatesAndReleaseSnapsToTheNearest() {
        val stage = Renderer().stage
        val panel = UiContainer().apply { isInteractive = true; setSize(100f, 500f) }
        stage.addChild(panel)
        val controller = SwipeController().apply {
            setStateCount(2); setMaxOffset(400f); setOvershoot(false); attach(panel)
        }
        val snaps = ArrayList<SwipeEvent>()
        controller.onSnap.add { e: SwipeEvent -> snaps.add(e) }
        val completed = ArrayList<Int>()
        controller.onComplete.add { _: Any? -> completed.add(controller.state) }

        stage.dispatchMotion(MotionEvent(0, 50f, 450f))
        stage.dispatchMotion(MotionEvent(2, 50f, 150f))
        // From y 450 to 150 the offset follows the finger: -300.
        assertEquals(-300f, controller.offset, 0f)
        // Going on to y -100 would give -550, past the 400 limit with overshoot off.
        stage.dispatchMotion(MotionEvent(2, 50f, -100f))
        // kept at the last state's offset
        assertEquals(-400f, controller.offset, 0f)
        // Released at -400 it snaps to state 1, flagged inverted, and onComplete sees state 1.
        stage.dispatchMotion(MotionEvent(1, 50f, -100f))
        assertEquals(1, snaps[0].state)
        assertEquals(true, snaps[0].isInverted)
        assertEquals(listOf(1), completed)

        // a short drag back snaps to the same state: not inverted
        stage.dispatchMotion(MotionEvent(0, 50f, 50f))
        // Dragging 50 down from -400 gives -350, still nearest state 1, so it snaps back there.
        stage.dispatchMotion(MotionEvent(2, 50f, 100f))
        stage.dispatchMotion(MotionEvent(1, 50f, 100f))
        assertEquals(false, snaps[1].isInverted)
        assertEquals(-400f, controller.offset, 0f)
    }
}
