/*
 * Carries a task's start, progress, error, finish or labelChange notification, with progress
 * counts, an optional retry callback and a completion action that can be held back.
 * pendingAsyncCount counts the holds that are still outstanding.
 */
package rs.core.task

import app.reporting.Crashlytics as CrashReporter
import rs.core.event.Event

open class TaskEvent(s: String) : Event(s) {
    /**
     * Falls back to the base event's target when none was set here.
     */
    override var target: Any? = null
        get() = field ?: super.target
    var units = 0
    var totalUnits = 0
    open val task: Task2
        get() = target as Task2

    interface RetryCallback {
        fun onRetry(success: Boolean, restart: Boolean)
    }

    /**
     * Example: the count is raised to 1 before dispatch, so doDispatchComplete skips
     * onDispatchComplete. When decrementPending brings it back to 0, it runs the action instead.
     */
    var pendingAsyncCount = 0
    /**
     * Set through markAsyncDone by a listener that takes over the event. Completion actions read
     * it to decide whether to finish or relay.
     */
    var isAsyncDone = false
        private set
    var onDispatchComplete: geometry.Task2? = null

    override fun doDispatchComplete() {
        if (onDispatchComplete != null) {
            if (pendingAsyncCount == 0) {
                onDispatchComplete!!.run()
            }
        }
    }

    var retryCallback: RetryCallback? = null

    fun markAsyncDone() {
        isAsyncDone = true
    }

    fun decrementPending() {
        pendingAsyncCount--
        if (pendingAsyncCount < 0) CrashReporter.recordException(IllegalStateException("this.pendingAsyncResponseCount=$pendingAsyncCount"))
        // Runs only when myIsDispatched is set, so a decrement before dispatch leaves the
        // completion to doDispatchComplete.
        if (myIsDispatched && pendingAsyncCount == 0 && onDispatchComplete != null) {
            onDispatchComplete!!.run()
        }
    }

    companion object {
        private const val START_TYPE = "start"
        private const val PROGRESS_TYPE = "progress"
        private const val ERROR_TYPE = "error"
        private const val FINISH_TYPE = "finish"
        private const val LABEL_CHANGE_TYPE = "labelChange"
        @JvmStatic
        val startType: String
            get() = START_TYPE
        @JvmStatic
        val progressType: String
            get() = PROGRESS_TYPE
        @JvmStatic
        val errorType: String
            get() = ERROR_TYPE
        @JvmStatic
        val finishType: String
            get() = FINISH_TYPE
        @JvmStatic
        val labelChangeType: String
            get() = LABEL_CHANGE_TYPE
    }

}
