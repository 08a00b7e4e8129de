/*
 * Drives CompositeTask and ThreadSwitchTask with child tasks that the test finishes by hand. The
 * main looper is pumped after each step so that queued work runs before the next check. ManualTask
 * logs its start and ends only when the test calls it, so each test can check exactly when the
 * composite starts children, reacts to their end and finishes itself.
 */
package rs.core.task

import android.os.Looper
import geometry.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.RsError

@RunWith(RobolectricTestRunner::class)
class CompositeTaskTest {
    /**
     * A Task2 whose doStart only logs. done and errorFinish are reached through finishNow and
     * failNow, so the test decides when the task ends.
     */
    private class ManualTask(private val log: MutableList<String>, private val id: String) : Task2() {
        override fun doStart() {
            log.add("start $id")
        }

        fun finishNow() = done()
        fun failNow(error: RsError) = errorFinish(error)
    }

    /**
     * Runs whatever is due on the main looper, so that work the tasks post there runs before the
     * next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun finishesOnlyAfterAllChildrenAndRunsSuccessiveOnesInOrder() {
        val log = ArrayList<String>()
        val a = ManualTask(log, "a")
        val b = ManualTask(log, "b")
        val composite = CompositeTask()
        // Both children are added in SUCCESSIVE mode, so b must not start until a has finished.
        composite.add(a, false, Task.SUCCESSIVE)
        composite.add(b, false, Task.SUCCESSIVE)
        composite.start()
        idle()
        assertEquals(listOf("start a"), log)
        a.finishNow()
        idle()
        assertEquals(listOf("start a", "start b"), log)
        // b is still running, so the composite must stay open.
        assertFalse(composite.isFinished)
        b.finishNow()
        idle()
        assertTrue(composite.isSuccess)
    }

    @Test
    fun childErrorFinishesTheCompositeWithItUnlessSkipped() {
        val log = ArrayList<String>()
        val skipped = ManualTask(log, "skipped")
        val failing = ManualTask(log, "failing")
        val composite = CompositeTask()
        // The child added with true must fail without ending the composite. The child added with
        // false must pass its error up.
        composite.add(skipped, true, Task.PARALLEL)
        composite.add(failing, false, Task.PARALLEL)
        composite.start()
        idle()
        skipped.failNow(RsError("ignored", "ignored"))
        idle()
        assertFalse(composite.isFinished)
        val error = RsError("loadError", "failed")
        failing.failNow(error)
        idle()
        assertTrue(composite.isFinished)
        // The composite must carry the very same error instance that the child failed with.
        assertSame(error, composite.error)
    }

    @Test
    fun cancelCancelsRunningChildren() {
        val log = ArrayList<String>()
        val child = ManualTask(log, "child")
        val composite = CompositeTask()
        composite.add(child)
        composite.start()
        idle()
        // The checks come without idling, so cancelling the composite must cancel the running
        // child at once.
        composite.cancel()
        assertTrue(child.isCancelled)
        assertTrue(composite.isCancelled)
    }

    @Test
    fun threadSwitchRunsTheTargetOnItsThreadAndFinishesOnTheCallers() {
        var targetThread: Thread? = null
        // The builder creates the target task, which records the thread it runs on.
        val switch = ThreadSwitchTask(Platform.modelController(), object : TaskBuilder {
            override fun build(): Task2 = CallbackTask { targetThread = Thread.currentThread() }
        })
        switch.start()
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to five seconds, pumping the main looper, because the target runs on
        // another thread and the switch finishes on the calling thread.
        while (!switch.isFinished && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
        }
        assertTrue(switch.isSuccess)
        assertNotSame(Looper.getMainLooper().thread, targetThread)
    }
}
