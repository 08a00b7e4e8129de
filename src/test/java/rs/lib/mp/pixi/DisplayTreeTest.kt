package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisplayTreeTest {
    private class Probe : Container() {
        val calls = ArrayList<String>()
        override fun doStageAdded() { calls.add("added") }
        override fun doStageRemoved() { calls.add("removed") }
    }

    @Test
    fun reparentingMovesTheChildAndTellsItAboutTheStage() {
        val stage = Renderer().stage
        val a = Container()
        val b = Container()
        val probe = Probe()
        stage.addChild(a)
        a.addChild(probe)
        assertSame(stage, probe.stage)

        b.addChild(probe)
        // b is not on the stage: the child left a and the stage
        assertTrue(a.children.isEmpty())
        assertSame(b, probe.parent)
        assertNull(probe.stage)

        stage.addChild(b)
        b.removeChild(probe)
        assertNull(probe.parent)
        assertEquals(listOf("added", "removed", "added", "removed"), probe.calls)
    }

    @Test
    fun touchesGoToTheObjectUnderThePointerAndMakePanSteps() {
        val stage = Renderer().stage
        val button = Container().apply { isInteractive = true; x = 100f; y = 50f; hitRect = Rectangle(0f, 0f, 20f, 10f) }
        stage.addChild(button)
        val hits = ArrayList<MotionEvent>()
        button.onMotion.add { e: MotionEvent -> hits.add(e) }
        val pans = ArrayList<PanEvent>()
        stage.panSignal.add { e: PanEvent -> pans.add(e) }

        stage.dispatchMotion(MotionEvent(0, 105f, 55f))
        stage.dispatchMotion(MotionEvent(0, 5f, 5f))
        stage.dispatchMotion(MotionEvent(2, 15f, 8f))
        stage.dispatchMotion(MotionEvent(2, 25f, 11f))
        stage.dispatchMotion(MotionEvent(1, 25f, 11f))

        assertEquals(1, hits.size)
        assertSame(button, hits[0].target)
        assertEquals(listOf(1, 0, 2), pans.map { it.type })
        assertEquals(10f, pans[1].dx, 0f)
        assertEquals(3f, pans[1].dy, 0f)
    }
}
