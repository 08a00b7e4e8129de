/*
 * Advances an ActorController by hand with tick to check how scripts run under it. A DelayScript
 * finishes once the ticks add up to its delay, and the listener may start the next script from
 * onFinish. A script that is replaced by runScript, or cancelled along with the controller, is not
 * reported. Time moves only by the tick values, so no looper or runner is needed.
 */
package rs.lib.mp.gl.actor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import script.DelayScript
import script.Script

class ActorControllerTest {
    @Test
    fun delayFinishesOnceItsTimeHasPassedAndTheListenerRunsTheNextScript() {
        val controller = ActorController(Actor())
        val finished = ArrayList<Script>()
        val first = DelayScript(50)
        val second = DelayScript(100)
        val listener = object : Script.ScriptListener {
            override fun onFinish(s: Script) {
                finished.add(s)
                // The next script is started from inside the finish callback of the first.
                if (s === first) controller.runScript(second, this)
            }
        }
        controller.start()
        controller.runScript(first, listener)
        controller.tick(30)
        assertTrue(first.isRunning)
        // 30 + 30 = 60 ms passes first's 50 ms delay, so first finishes on this tick and second
        // starts.
        controller.tick(30)
        assertEquals(listOf<Script>(first), finished)
        assertTrue(second.isRunning)
        // A single 100 ms tick equals second's delay, so second finishes as well.
        controller.tick(100)
        assertEquals(listOf<Script>(first, second), finished)
        assertFalse(first.isCancelled || second.isCancelled)
    }

    @Test
    fun aReplacedOrCancelledScriptIsNotReported() {
        val controller = ActorController(Actor())
        controller.start()
        val heard = ArrayList<Script>()
        val listener = object : Script.ScriptListener {
            override fun onFinish(s: Script) {
                heard.add(s)
            }
        }
        val old = DelayScript(1000)
        controller.runScript(old, listener)
        val next = DelayScript(10)
        // Running next replaces old, which must be cancelled without reaching the listener.
        controller.runScript(next, listener)
        assertTrue(old.isCancelled)
        controller.tick(10)
        assertEquals(listOf<Script>(next), heard)
        // finishing the controller cancels its child quietly
        val last = DelayScript(10)
        controller.runScript(last, listener)
        // Cancelling the controller cancels last, and heard keeps its single entry.
        controller.cancel()
        assertTrue(last.isCancelled)
        assertEquals(1, heard.size)
        assertFalse(controller.isRunning)
    }
}
