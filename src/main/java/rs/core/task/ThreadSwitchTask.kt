package rs.core.task

import platform.Action
import app.reporting.Crashlytics as CrashReporter
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.thread.ThreadController
import util.PathUtils

/**
 * Switches stream to target thread. Cancels target when canceled.
 * Target task may be lazy, so when canceled before triggering, may not be created.
 */
class ThreadSwitchTask : Task2 {

    private var target: Task2? = null




    /** Builder for deferred target creation. Mutually exclusive with [targetRunnable]. */
    private var targetBuilder: TaskBuilder? = null

    /** Runnable for simple work on the target thread. Mutually exclusive with [targetBuilder]. */
    private var targetRunnable: Action? = null


    private var targetThreadController: ThreadController? = null
    /**
     * Listeners are kept as fields so detachListeners can remove the same instances that
     * attachAndStart added.
     */
    private val startListener = { event: TaskEvent -> onTargetStartSignal(this, event) }
    private val progressListener = ProgressListener()
    /**
     * Error events are routed through onProgress, which does the pending-count bookkeeping before
     * emitError.
     */
    private val errorListener = { event: TaskEvent -> onProgress(this, event) }
    private val finishListener = { event: TaskEvent -> onTargetFinishSignal(this, event) }

    /**
     * Deferred target construction. The target is built on the target thread when this task starts.
     * Unlike [targetRunnable], the target participates in the lifecycle
     * (it is canceled when this task is canceled, and its progress and completion are forwarded).
     */
    constructor(targetThreadController: ThreadController, targetTaskBuilder: TaskBuilder) : super() {
        this.targetThreadController = targetThreadController
        this.targetBuilder = targetTaskBuilder



    }

    /**
     * Runnable for simple ops on the target thread. When this runnable completes, this task completes.
     * Will not propagate cancel or other signals to runnable, eg it cannot cancel the runnable.
     * Runnable cannot complete the parent, eg it cannot notify complete.
     */
    constructor(targetThreadController: ThreadController, runnable: Action) : super() {
        this.targetThreadController = targetThreadController
        this.targetRunnable = runnable


    }

    constructor(target: Task2, name: String) : this(target) {
        this.name = name
    }

    /**
     * Wraps an existing task. It must already have a thread controller, otherwise construction
     * fails.
     */
    constructor(target: Task2) : super() {
        this.target = target


        targetThreadController = target.threadController
        if (targetThreadController == null) {
            throw IllegalStateException("targetThreadController is null")
        }
    }


    /**
     * Forwards progress of the target to this task on this task's thread.
     */
    inner class ProgressListener : EventListener<Any?> {
        override fun onEvent(data: Any?) {
            handleValue(data as Event)
        }

        fun handleValue(value: Event) {
            val event = value as TaskEvent
            // Once this task's controller has stopped, progress is dropped instead of being
            // queued.
            if (threadController.isStopped()) return

            threadController.execute { reportProgress(this@ThreadSwitchTask, event) }
        }
    }

    /**
     * Emits the target's error as an error of this task.
     * @param task Task that emits the error
     * @param event Error event from the target
     */
    private fun emitError(task: ThreadSwitchTask, event: TaskEvent) {


        val errorEvent = TaskEvent(TaskEvent.errorType)
        errorEvent.target = task

        // Take over the target's error.
        val targetTask = task.target ?: error("Required value was null.")
        // This task takes over the target's error object, so both report the same error.
        task.error = targetTask.error
        task.errorEvent = errorEvent

        // Relay dispatch completion and retry back to the target's event on the target's thread.
        errorEvent.onDispatchComplete = ErrorForwarder(errorEvent, targetTask, event)
        errorEvent.retryCallback = FinishForwarder(task, targetTask, event)

        task.onErrorSignal.dispatch(errorEvent)
    }

    /**
     * Handles finish from target. Completes this task with the same error/cancel state.
     * @param task Task to complete
     * @param event Event from target
     */
    private fun onTargetFinishSignal(task: ThreadSwitchTask, event: TaskEvent) {
        if (task.threadController.isStopped()) return
        task.threadController.execute {
            val self = task
            // The finish may arrive after this task has already ended, for example by cancel. In
            // that case it is ignored.
            if (!self.isRunning) return@execute
            val target = self.target ?: error("Required value was null.")
            if (target.isCancelled) {
                self.cancel()
            } else {
                val error = target.error
                if (error != null) {
                    self.errorFinish(error)
                } else {
                    self.done()
                }
            }
        }
    }

    /**
     * Handles start signal from target.
     * @param task Task to start
     * @param event Start event
     */
    private fun onTargetStartSignal(task: ThreadSwitchTask, event: TaskEvent) {
        if (task.threadController.isStopped()) return
        task.threadController.execute {
            val self = task
            if (self.isFinished) return@execute
            // Starting the target from outside also starts this wrapper, unless it has already
            // finished.
            if (!self.isRunning) {
                self.start()
            }
        }
    }

    /**
     * Handles an error from the target: counts one more pending async step on the event
     * and emits the error on this task's thread.
     * @param task Task that emits the error
     * @param e Error event from the target
     */
    private fun onProgress(task: ThreadSwitchTask, e: TaskEvent) {
        if (task.threadController.isStopped()) return

        // Counts the cross-thread emission as one pending async step. ErrorForwarder undoes it
        // with decrementPending.
        e.pendingAsyncCount = e.pendingAsyncCount+1

        task.threadController.execute { emitError(task, e) }
    }

    private fun reportProgress(task: ThreadSwitchTask, event: TaskEvent) {

        if (!task.isRunning) return
        task.progress(event.units, event.totalUnits)
    }

    inner class ErrorForwarder(
        private val errorEvent: TaskEvent,
        private val target: Task2,
        private val event: TaskEvent,
    ) : Action {
        override fun run() {
            // Read on this task's thread before the hop, then applied on the target's thread.
            val asyncDone = errorEvent.isAsyncDone
            target.threadController.execute { finishEvent(asyncDone, event) }
        }

        private fun finishEvent(clearError: Boolean, e: TaskEvent) {
            if (clearError) e.markAsyncDone()
            e.decrementPending()
        }
    }

    inner class FinishForwarder(
        private val owner: ThreadSwitchTask,
        private val target: Task2,
        private val event: TaskEvent,
    ) : TaskEvent.RetryCallback {
        private fun forwardCompletion(e: TaskEvent, clearError: Boolean, retry: Boolean) {
            val retryCallback = e.retryCallback ?: error("Required value was null.")
            retryCallback.onRetry(clearError, retry)
        }

        override fun onRetry(clearError: Boolean, retry: Boolean) {
            // The error is cleared on this task at once, while the retry itself runs on the
            // target's thread.
            if (clearError) owner.error = null
            target.threadController.execute { forwardCompletion(event, clearError, retry) }
        }
    }

    /** With false, starting this task attaches to the target but leaves starting it to others. */
    fun setStartTarget(value: Boolean) {
        startTarget = value
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun doCancel() {
        // A target that was never built, because of a builder or runnable, has nothing to cancel.
        val target = target ?: return
        checkNotNull(targetThreadController).execute { cancelTarget(target) }
    }

    override fun doFinish(event: TaskEvent) {
        // Posted rather than executed, so the detach runs after any calls already queued on the
        // target thread.
        checkNotNull(targetThreadController).post { detachListeners(this) }
    }

    override fun doStart() {
        check(!isFinished) { "Already finished" }
        if (targetThreadController != null) {
            // Everything below, including building the target, runs on the target thread.
            targetThreadController!!.execute { attachAndStart(this) }
        } else {
            val reporter = CrashReporter
            reporter.setBoolKey("running", isRunning)
            reporter.setBoolKey("finished", isFinished)
            reporter.setStringKey("name", name)
            throw IllegalStateException("targetThreadController is null")
        }


    }

    private var enabled = true
    private var startTarget = true

    private fun cancelTarget(task: Task2) {
        if (!task.isRunning) return
        task.cancel()
    }

    private fun detachListeners(owner: ThreadSwitchTask) {

        val task = owner.target
        if (task != null) {
            task.onStartSignal.removeCallback(owner.startListener)
            task.onProgressSignal.removeListener(owner.progressListener)
            task.onErrorSignal.removeCallback(owner.errorListener)
            task.onFinishSignal.removeCallback(owner.finishListener)
        }
    }

    private fun attachAndStart(self: ThreadSwitchTask) {

        // Controller is stopped: cancel instead of running
        if (self.threadController.isStopped()) {
            // A stopped controller means nothing can ever be delivered back, so the task cancels
            // instead of running.
            self.cancel()
            return
        }

        // If canceling, cannot start
        if (self.isCancelled) return

        // Plain runnable: run it, then finish through a posted call
        val simpleRunnable = self.targetRunnable
        if (simpleRunnable != null) {
            simpleRunnable.run()
            // Posted so that done runs on this task's own thread and after the runnable has
            // returned.
            self.threadController.post { finishIfRunning(self) }
            return
        }

        // Build target on the target thread when a builder was provided
        val builder = self.targetBuilder
        if (builder != null) {
            // The builder runs once. A second attachAndStart, for example after a retry, fails
            // here.
            check(self.target == null) { "target is not null" }
            self.target = builder.build()
        }

        val target = self.target ?: throw NullPointerException("target is null")

        // If target already finished, take over its outcome
        if (target.isFinished) {
            // A target that has already finished emits no finish signal, so its outcome is copied
            // directly.
            self.threadController.post { finishFromTarget(self, target) }
            return
        }

        // Forward target signals to this task
        target.onStartSignal.addCallback(self.startListener)
        target.onProgressSignal.addListener(self.progressListener)
        target.onErrorSignal.addCallback(self.errorListener)
        target.onFinishSignal.addCallback(self.finishListener)

        // Start target if not already running
        if (startTarget && !target.isRunning) {
            target.start()
        }
    }

    private fun finishIfRunning(task: ThreadSwitchTask) {
        if (!task.isRunning) return
        task.done()
    }

    private fun finishFromTarget(task: ThreadSwitchTask, targetTask: Task2) {
        if (!task.isRunning) return
        if (targetTask.isCancelled) {
            task.cancel()
        } else {
            val error = targetTask.error
            if (error != null) {
                task.errorFinish(error)
            } else {
                task.done()
            }
        }
    }

    override fun toString(): String {
        var s = "ThreadSwitchTask, name=" + name

        s += PathUtils.format("\n\ttarget=" + target)
        return s
    }

    fun getTarget(): Task2? {
        return target
    }
}
