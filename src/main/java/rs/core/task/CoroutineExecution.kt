/*
 * Runs the callback's run step on Dispatchers.Default in the given scope, then posts its
 * completion to the thread controller. Cancel stops the job only once launch has set it.
 */
package rs.core.task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import geometry.Platform
import rs.core.thread.ThreadController

class CoroutineExecution(private val scope: CoroutineScope, val runnable: TaskCallback) {
    @Volatile private var cancelled = false
    lateinit var job: Job
    var threadController: ThreadController = Platform.defaultThreadController()


    fun cancel() {
        cancelled = true
        threadController.checkThread()
        if (this::job.isInitialized) {
            job.cancel()

        }
    }

    fun post() {
        if (cancelled) return
        // Checked again here, so a cancel that lands after posting but before the action runs
        // still drops the completion.
        threadController.execute { if (!cancelled) invokeRunnable(this) }
    }

    private fun invokeRunnable(execution: CoroutineExecution) {
        execution.runnable.dispatchCompleted()
    }

    fun launch() {
        job = scope.launch(Dispatchers.Default) {
            runnable.dispatchRun()
            post()


        }

    }
}
