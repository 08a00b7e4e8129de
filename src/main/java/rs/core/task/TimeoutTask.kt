/*
 * Starts a child task and an RsTimer together. The task finishes when the timer fires, or when the
 * child finishes without being cancelled. On timer firing, any error is cleared, completed is set
 * and doneSignal fires before done. On child finish, the task completes with done, or with the
 * child's error unless retryable is set. Child progress is mirrored. doFinish stops the timer and
 * detaches every listener, and cancels the child only if this task was cancelled while the child
 * was unfinished.
 */
package rs.core.task

import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import timer.RsTimer

class TimeoutTask(millis: Long, val childTask: Task2) : Task2() {
    private var retryable = false
    /**
     * Set only when the timer, not the child, finished this task.
     */
    var completed = false
    /**
     * When true, start finishes at once if the child is not already running, without starting the
     * child or the timer.
     */
    var skipWhenIdle = false

    /**
     * Fires when the timer completes.
     */
    var doneSignal = EventSignal()
    private val timer = RsTimer(millis, 1)
    private val timerListener = object : EventListener<Any?> {
        override fun onEvent(data: Any?) {
            handleValue(data as RsTimer)
        }

        fun handleValue(value: RsTimer) {
            // Clears any error recorded earlier, so the timer path finishes without one.
            error = null
            errorEvent = null

            completed = true
            doneSignal.dispatch(null)
            done()
        }
    }

    private val progressListener= object : EventListener<Any?> {
        override fun onEvent(data: Any?) {
            handleValue(data as Event)
        }

        fun handleValue(value: Event) {
            val task = childTask
            progress(task.units, task.totalUnits)
        }


    }

    private val errorListener= object : EventListener<Any?> {
        override fun onEvent(data: Any?) {
            handleValue(data as TaskEvent)
        }

        fun handleValue(value: TaskEvent) {
            retranslateOnError(value)
        }

    }


    fun isRetryable(): Boolean {
        return retryable
    }

    fun setRetryable(retryable: Boolean) {
        this.retryable = retryable
    }

    private val finishListener= object : EventListener<Any?> {
        override fun onEvent(data: Any?) {
            handleValue(data as TaskEvent)
        }

        public fun handleValue(value: TaskEvent) {




            // If childTask completes, complete
            val self = this@TimeoutTask
            val task = self.childTask
            // A cancelled child leaves this task running until the timer fires or this task is
            // cancelled itself.
            if (!task.isCancelled) {
                val error = task.error
                if (error != null) {
                    // For example, if the child fails with error E, retryable true gives done and
                    // false gives errorFinish(E).
                    if (self.isRetryable()) {
                        self.done()
                    } else {
                        self.errorFinish(error)
                    }
                } else {
                    self.done()
                }
            }
        }
    }

    init {
        timer.finishSignal.addListener(this.timerListener)
    }

    override fun doFinish(event: TaskEvent) {
        val thiz = this

        thiz.timer.stop()
        thiz.timer.finishSignal.removeListener(thiz.timerListener)
        thiz.childTask.onErrorSignal.removeListener(thiz.errorListener)
        thiz.childTask.onFinishSignal.removeListener(thiz.finishListener)
        thiz.childTask.onProgressSignal.removeListener<TaskEvent>(thiz.progressListener)

        // If this task was cancelled while the child is still unfinished, cancel the child
        if (thiz.isCancelled && !thiz.childTask.isFinished) {
            thiz.childTask.cancel()
        }
    }

    override fun doStart() {
        val thiz = this

        // Finish at once if the option is set and the child is not running
        if (thiz.skipWhenIdle && !thiz.childTask.isRunning) {
            thiz.done()
            return
        }

        thiz.childTask.onErrorSignal.addListener(thiz.errorListener)
        thiz.childTask.onFinishSignal.addListener(thiz.finishListener)
        thiz.childTask.onProgressSignal.addListener<TaskEvent>(thiz.progressListener)

        // Start child if not already running
        if (!thiz.childTask.isRunning) {
            thiz.childTask.start()
        }

        thiz.timer.start()
    }
}
