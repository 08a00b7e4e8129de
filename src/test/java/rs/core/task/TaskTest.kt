/*
 * Specifies the Task2 life cycle through a ManualTask that counts its starts and ends only when
 * told to. It covers finish callbacks and signals, errors with and without retry, cancellation,
 * and ScopedTask running its work off the main thread. Most steps are synchronous, so assertions
 * follow the calls directly; only the ScopedTask test pumps the main looper while it waits.
 */
package rs.core.task

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.RsError
import rs.core.event.EventListener

/** Tasks run on the main thread controller that the Application sets up at start. */
@RunWith(RobolectricTestRunner::class)
class TaskTest {
    /**
     * Counts doStart calls. finishNow calls the protected done, so the test decides when the task
     * ends.
     */
    private class ManualTask : Task2() {
        var started = 0
        override fun doStart() {
            started++
        }

        fun finishNow() = done()
    }

    @Test
    fun finishCallbacksRunOnceAndOnlyOnSuccessTheTaskIsSuccessful() {
        val task = ManualTask()
        var callbacks = 0
        var signals = 0
        // Both a callback function and a signal listener are set, to compare how often each fires
        // across a restart.
        task.onFinishCallbackFun = { callbacks++ }
        task.onFinishSignal.add { signals++ }
        task.start()
        assertTrue(task.isRunning)
        task.finishNow()
        assertTrue(task.isSuccess)

        // Restarting is allowed before the second run.
        task.isRestartAllowed = true
        task.start()
        task.finishNow()
        // After two runs the callback fired once and the signal twice, so the callback function
        // must fire only on the first finish, while the signal fires on every finish.
        assertEquals(1, callbacks)
        assertEquals(2, signals)
    }

    @Test
    fun errorWithoutRetryFinishesTheTaskWithTheError() {
        val task = ManualTask()
        // The third argument is the details text that addDetails extends later.
        val error = RsError("loadError", "Network error", "url=x")
        task.start()
        task.errorFinish(error)
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        assertSame(error, task.error)
        assertEquals("loadError", error.id)
        error.addDetails("more")
        // addDetails appends after a newline: "url=x" plus "more" gives "url=x\nmore".
        assertEquals("url=x\nmore", error.details)
    }

    @Test
    fun errorWithRetryWaitsForTheListenerAndRetryResumes() {
        val task = ManualTask()
        task.userCanRetryAfterError = true
        // The listener calls markAsyncDone on the error event, which must keep the task running
        // instead of finishing it with the error.
        task.onErrorSignal.add(EventListener<TaskEvent> { it.markAsyncDone() })
        task.start()
        task.errorFinish(RsError("loadError", "failed"))
        // the listener took over, so the task waits
        assertTrue(task.isRunning)
        // Retrying through the event's callback clears the error and lets the task run on to
        // success.
        task.errorEvent!!.retryCallback!!.onRetry(true, false)
        assertNull(task.error)
        assertTrue(task.isRunning)
        task.finishNow()
        assertTrue(task.isSuccess)
    }

    @Test
    fun cancelFinishesARunningTaskAsCancelled() {
        val task = ManualTask()
        var finished = 0
        task.onFinishSignal.add { finished++ }
        task.start()
        // cancel must finish a running task at once: cancelled, finished, not successful, with the
        // finish signal fired exactly once.
        task.cancel()
        assertTrue(task.isCancelled)
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        assertEquals(1, finished)
    }

    @Test
    fun scopedTaskRunsOffTheMainThreadAndFinishesOnIt() {
        var runThread: Thread? = null
        // The ScopedTask gets the main controller, and doRun records the thread it runs on.
        val task = object : ScopedTask(geometry.Platform.mainController()) {
            override fun doRun() {
                runThread = Thread.currentThread()
            }
        }
        task.start()
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to five seconds, pumping the main looper, so that the finish on the main
        // thread can run.
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.isSuccess)
        assertTrue(runThread != Looper.getMainLooper().thread)
    }
}
