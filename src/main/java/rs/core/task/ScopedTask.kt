/*
 * Runs doRun in a coroutine through CoroutineExecution and finishes the task on its thread
 * controller once the run completes. Errors reported during the run are held in pendingError and
 * delivered after doRun returns. With isAutoFinish off, the subclass must call done itself. Retry
 * resets the flags and launches a fresh execution.
 */
package rs.core.task

import kotlinx.coroutines.CoroutineScope
import rs.core.RsError

abstract class ScopedTask(val scope: CoroutineScope) : Task2() {
    private var pendingError: RsError? = null
    /**
     * Lets auto-finish skip done when the subclass has already completed the task.
     */
    private var wasDoneCalled = false
    @Volatile
    private var isRunCompleted = false

    lateinit var execution: CoroutineExecution
    var isAutoFinish = true

    private fun startExecution() {
        threadController.checkThread()
        execution = CoroutineExecution(scope, object : TaskCallback() {
            override fun onCompleted() {
                // A cancelled task skips completion entirely, including any held error.
                if (this@ScopedTask.isCancelled) return
                this@ScopedTask.isRunCompleted = true
                var e = this@ScopedTask.pendingError
                if (e != null) return super@ScopedTask.errorFinish(e)
                if (!this@ScopedTask.isAutoFinish) return
                var task = this@ScopedTask
                this@ScopedTask.threadController.execute { if (!task.wasDoneCalled) run {
                    task.wasDoneCalled = true
                    task.done()
                }
                }
            }

            override fun onRun() {
                run()
            }
        })
        // Uses the task's own controller, so completion is posted to the thread the task runs on.
        execution.threadController = this.threadController
        execution.launch()
    }

    private fun run() {
        doRun()
    }

    open fun doRun() {
    }

    override fun doCancel() {
        threadController.checkThread()

        execution.cancel()
    }

    override fun doRetry(retrying: Boolean) {
        pendingError = null
        wasDoneCalled = false
        isRunCompleted = false
        startExecution()
    }

    override fun doStart() {
        startExecution()
    }

    override fun done() {
        threadController.execute {
            wasDoneCalled = true
            super.done()
        }
    }

    /**
     * While running, the error is only stored, and onCompleted reports it after doRun returns.
     * Once the run has completed or the task is finished it is passed straight through.
     */
    override fun errorFinish(error: RsError) {
        if (this.isFinished || isRunCompleted) {
            super.errorFinish(error)
            return
        }
        pendingError = error
    }
}
