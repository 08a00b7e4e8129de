/*
 * Provides a base for units of work that pass through start, optional progress, error with retry,
 * cancel and finish, and dispatch an event on a signal at each step. A subclass implements doStart
 * and later ends the work with done, errorFinish or cancel. finish then runs doFinish, the two
 * one-shot callbacks, onFinishSignal and doAfterFinish, in that order. The flags isRunning,
 * isFinished and isCancelled, together with error, make up the state that isSuccess and need read.
 * An error can be held open for a listener to retry through errorRetryCallback, and a parent can
 * relay a child's error event with retranslateOnError.
 */
package rs.core.task

import geometry.DebugFlags
import geometry.Platform
import app.reporting.Crashlytics as CrashReporter
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.logInfo
import rs.core.thread.ThreadController

abstract class Task {
    /**
     * Holds the last values passed to progress(); nothing checks units against totalUnits.
     */
    var units = 0
        protected set
    var totalUnits = 0
        protected set
    var userCanCancel = false
    /**
     * When true, an error is dispatched on onErrorSignal with a retry callback instead of
     * finishing the task at once.
     */
    var userCanRetryAfterError = false
    @get:JvmName("errorProperty")
    var error: RsError? = null
        protected set
    @get:JvmName("isFinishedProperty")
    var isFinished = false
        protected set
    /**
     * Before start this stays false, even after a cancel, because cancel only sets isCancelled on
     * a task that is not running.
     */
    val isStarted: Boolean
        get() = isRunning || isFinished
    @get:JvmName("isCancelledProperty")
    var isCancelled = false
        protected set
    @get:JvmName("isRunningProperty")
    var isRunning = false
        protected set
    var startMs: Long = 0
        private set
    protected var isDisposed = false
    var isRestartAllowed = false
    /**
     * Copy of need taken in start(). When it is false, doStart and doFinish are skipped and the
     * task finishes straight after start.
     */
    protected var isNeed = true
    var isLogEnabled = false
    @set:JvmName("setNameProperty")
    var name: String? = null
    /**
     * Only addChild and removeChild keep the parent links in step with this list; dispose clears
     * the list without touching the children.
     */
    val children: MutableList<Task> = ArrayList()
    @JvmField
    var onFinishCallback: FinishCallback? = null
    var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null

    @JvmName("setOnFinishCallbackFunction")
    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinishCallbackFun = callback
    }
    var label: String? = null
        set(value) {
            field = value
            val event = TaskEvent(TaskEvent.labelChangeType)
            event.target = this
            onLabelChangeSignal.dispatch(event)
        }
    /**
     * True only while start() runs doStart and the start event. During that span dispose is
     * deferred and finish sends the start event first.
     */
    private var isInsideStart = false
    private var isDisposePending = false
    var parent: Task? = null
    /**
     * Given to error and finish events. With success=true it retries only if an error is still
     * set; with success=false it finishes a task that has not yet finished.
     */
    val errorRetryCallback: TaskEvent.RetryCallback = object : TaskEvent.RetryCallback {
        override fun onRetry(success: Boolean, restart: Boolean) {
            if (success) {
                if (this@Task.error == null) {
                    logInfo("Task.retry() skipped, task=" + this@Task)
                    return
                }
                retry(restart)
            } else if (!isFinished) finish()
        }
    }
    @JvmField
    var onErrorSignal = EventSignal()
    @JvmField
    var onStartSignal = EventSignal()
    @JvmField
    var onProgressSignal = EventSignal()
    @JvmField
    var onLabelChangeSignal = EventSignal()
    @JvmField
    var onFinishSignal = EventSignal()
    var constructionStack = Exception()
    var progressable = true
    /**
     * Equals hashCode() at the first read and stays fixed afterwards; hash codes can collide
     * between tasks.
     */
    val uin: Int by lazy { this.hashCode() }


    /**
     * A running task is cancelled first, which throws if isCancellable is false. When called
     * inside start(), the actual disposal waits until start() returns.
     */
    fun dispose() {
        if (isRunning) {
            cancel()
        }
        if (isInsideStart) {
            isDisposePending = true
            return
        }
        disposeNow()
    }

    private fun disposeNow() {
        // With debug checks off, a second disposal runs doDispose again.
        if (isDisposed && DebugFlags.debugChecks) throw RuntimeException("task is already disposed, this=$this")
        isDisposed = true
        doDispose()
        children.clear()
        parent = null
    }

    /**
     * Ends the task successfully by clearing any error and finishing. A call after the task has
     * finished is only reported and returns, so finish is not reached twice.
     */
    open fun done() {
        error = null
        if (isFinished) {
            CrashReporter.setStringKey("Task.name", name)
            CrashReporter.setBoolKey("isCancelled", isCancelled)
            CrashReporter.setBoolKey("isError", error != null)
            CrashReporter.setStringKey("task", toString())
            CrashReporter.recordException(IllegalStateException("Task.done() skipped because of isFinished==true"))
            return
        }
        finish()
    }

    fun addChild(task: Task) {
        children.add(task)
        task.parent = this
    }

    protected open fun log(message: String) {
        if (isLogEnabled) logInfo(super.toString() + "::" + message)
    }

    protected open fun doCancel() {
    }

    /**
     * Cancelling a task that has not started only sets isCancelled, and start() clears that flag
     * later. A running task runs doCancel and then finishes with isCancelled set, so isSuccess is
     * false.
     */
    fun cancel() {
        threadController.checkThread()
        if (!isCancellable) throw IllegalStateException("This task does not support cancel()")
        if (isCancelled) {
            return
        }
        isCancelled = true
        if (!isRunning) return
        doCancel()
        finish()
    }

    protected open fun doDispose() {
    }

    /**
     * The error stays set after finishing, so isSuccess reports false until a retry or a restart
     * clears it.
     */
    open fun errorFinish(error: RsError) {
        log("errorFinish: $error")
        this.error = error
        raiseErrorEvent(error)
    }

    /**
     * Posts the call through threadController, so this method returns before errorFinish runs.
     */
    fun errorFinishThreadSafe(error: RsError) {
        threadController.post { this.errorFinish(error) }
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    private fun raiseErrorEvent(error: Exception) {
        if (userCanRetryAfterError) {
            if (!onErrorSignal.hasListeners()) {
                // Если нет слушателя для onError, то финишируем
                finish()
            }
            // The event is dispatched even when finish has already run. Its onDispatchComplete
            // finishes the task afterwards, unless a listener marked the event async-done or the
            // task is no longer running.
            val event = TaskEvent(TaskEvent.errorType)
            event.onDispatchComplete = FinishIfRunning(event, this)
            event.target = this
            event.retryCallback = errorRetryCallback
            errorEvent = event

            onErrorSignal.dispatch(event)
        } else {
            finish()
        }
    }

    var errorEvent: TaskEvent? = null
        protected set

    /**
     * Runs when dispatch of the error event completes. After markAsyncDone the task stays running
     * until something retries it or finishes it.
     */
    private class FinishIfRunning(val event: TaskEvent, val task: Task) : geometry.Task2 {
        override fun run() {
            if (!event.isAsyncDone && task.isRunning) {
                task.finish()
            }
        }
    }

    protected open fun doAfterFinish() {
    }

    /**
     * Example: doStart calls done() synchronously. isInsideStart is true, so the start event goes
     * out here before the finish event. start() then skips its own start event because isRunning
     * is already false.
     */
    protected fun finish() {
        if (isFinished) {
            CrashReporter.recordException(IllegalStateException("Task.finish(), already finished, name=" + name))
        } else {
            if (isInsideStart) {
                val startEvent = TaskEvent(TaskEvent.startType)
                startEvent.target = this
                onStartSignal.dispatch(startEvent)
            }

            // isFinished is set before the check, so a finish without a start still leaves the
            // task finished. A task cancelled before start passes the check.
            isFinished = true
            if (!isRunning && !isCancelled) {
                CrashReporter.recordException(IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=" + name))
                return
            }

            isRunning = false
            val event = TaskEvent(TaskEvent.finishType)
            event.target = this
            val retryCallback: TaskEvent.RetryCallback = errorRetryCallback
            event.retryCallback = retryCallback
            // doFinish is skipped when start found the task not needed. An exception from doFinish
            // is reported and rethrown, so the callbacks and onFinishSignal do not run.
            if (isNeed) {
                try {
                    doFinish(event)
                } catch (ex: Exception) {
                    CrashReporter.recordException(ex)
                    throw ex
                }
            }

            if (BENCH_ALL_TASKS_TIME) {
                val deltaMs = Platform.currentTimeMs() - startMs
                logInfo("Task.finish() $this, time=$deltaMs")
            }

            if (onFinishCallback != null) {
                onFinishCallback!!.onFinish(event)
            }
            // Each callback is cleared after it is used, so it fires at most once per finish.
            onFinishCallback = null
            if (onFinishCallbackFun != null) {
                onFinishCallbackFun!!.invoke(event)
            }
            onFinishCallbackFun = null

            onFinishSignal.dispatch(event)
            doAfterFinish()
        }
    }

    /**
     * Also handles restarts. With isRestartAllowed, a finished task is reset and runs again.
     * Without it, a second start throws in strict mode; otherwise it is only reported and the
     * start still goes ahead.
     */
    fun start() {
        if (isStarted && !isRestartAllowed) {
            CrashReporter.setStringKey("Task.name", name)
            CrashReporter.setBoolKey("isCancelled", isCancelled)
            CrashReporter.setBoolKey("isError", error != null)
            CrashReporter.setStringKey("task", toString())
            val ex = IllegalStateException("Task has already been started")
            if (DebugFlags.strictMode) {
                throw ex
            } else {
                CrashReporter.recordException(ex)
            }
        }
        threadController.checkThread()
        if (BENCH_ALL_TASKS_TIME) logInfo("Task.start(), $this")
        startMs = Platform.currentTimeMs()

        // retry state
        error = null
        isCancelled = false
        if (isFinished) isFinished = false

        // On a first start isRunning is still false here, so doNeed decides. On a restart while
        // the task is running, the earlier isNeed is kept.
        isNeed = need
        isRunning = true
        isInsideStart = true
        if (isNeed) doStart()
        // If doStart has already finished the task, finish has dispatched the start event, so it
        // is not sent a second time here.
        if (isRunning) {
            val startEvent = TaskEvent(TaskEvent.startType)
            startEvent.target = this
            onStartSignal.dispatch(startEvent)
        }
        isInsideStart = false

        // Если мы не актуальны, то финишируемся сразу же после begin
        if (!isNeed) finish()
        // A dispose requested during doStart or the start listeners happens only now, after any
        // finish above.
        if (isDisposePending) {
            disposeNow()
        }
    }

    protected abstract fun doStart()

    var isCancellable = true

    protected open fun doNeed(): Boolean {
        return true
    }

    val need: Boolean
        get() = if (isRunning) isNeed else doNeed()

    /**
     * Does nothing while the task runs. A finished task is started again, which counts as a second
     * start unless isRestartAllowed is set.
     */
    fun startOrContinue() {
        if (isRunning) return
        start()
    }

    protected fun doProgress(units: Float, totalUnits: Float) {}

    /**
     * Stores the values and dispatches a progress event; it does not check that the task is
     * running.
     */
    open fun progress(units: Int, totalUnits: Int) {
        this.units = units
        this.totalUnits = totalUnits
        doProgress(units.toFloat(), totalUnits.toFloat())
        val event = TaskEvent(TaskEvent.progressType)
        event.target = this
        event.units = units
        event.totalUnits = totalUnits
        onProgressSignal.dispatch(event)
    }

    /**
     * Puts the task back into the running state and lets doRetry redo the work. It sends no start
     * event and leaves startMs unchanged.
     */
    fun retry(restart: Boolean) {
        error = null
        errorEvent = null
        isRunning = true
        isFinished = false
        doRetry(restart)
    }

    protected open fun doRetry(restart: Boolean) {
    }

    val stateAsString: String
        get() = "$name: started=$isStarted, cancelled=$isCancelled, finished=$isFinished, running=$isRunning, error=$error"

    fun removeChild(child: Task?) {
        if (child == null) return
        // A child that is not in the list is reported, but its parent link is still cleared.
        if (!children.remove(child)) CrashReporter.recordException(IllegalStateException("child not found, parent=$this, child=$child"))
        child.parent = null
    }

    override fun toString(): String {
        return if (name == null) super.toString() else name!!
    }

    /**
     * Calls back at once if the task has finished; otherwise it calls back on a later finish
     * event. The callback receives this task, not the event.
     */
    fun runWhenFinished(callback: (Task) -> Unit) {
        if (isFinished) {
            callback.invoke(this)
        } else {
            onFinishSignal.add { callback.invoke(this) }
        }
    }

    companion object {
        @JvmField
        var BENCH_ALL_TASKS_TIME = false
        fun isFinishedOrNull(task: Task?): Boolean {
            return if (task == null) true else task.isFinished
        }

        /**
         * A null task counts as a success. A task that finished with an error or was cancelled
         * passes false.
         */
        fun whenFinished(task: Task?, callback: (Boolean) -> Unit) {
            if (task == null) {
                callback.invoke(true)
                return
            }
            task.runWhenFinished { finishEvent: Task -> callback.invoke(finishEvent.isSuccess) }
        }

        const val PARALLEL = "parallel"
        const val SUCCESSIVE = "successive"
    }

    interface FinishCallback {
        fun onFinish(event: TaskEvent)
    }

    /**
     * Bound to the thread that is current at construction, with the main thread as fallback.
     * cancel and start check the calling thread against it.
     */
    var threadController: ThreadController = Platform.currentThreadController() ?: Platform.mainThreadController()
        protected set

    /**
     * Relays a child's error to this task's listeners. Raising the child event's pendingAsyncCount
     * holds back the child's own completion action. When this event's onDispatchComplete runs,
     * ChildEventRelay passes on async-done and lowers the count, which may then run the child's
     * completion.
     */
    protected fun retranslateOnError(childEvent: TaskEvent) {
        childEvent.pendingAsyncCount++
        val event = TaskEvent(TaskEvent.errorType)
        error = childEvent.task.error
        errorEvent = event
        event.target = this
        event.retryCallback = ChildRetryCallback(childEvent)
        event.onDispatchComplete = ChildEventRelay(event, childEvent)
        onErrorSignal.dispatch(event)
    }

    // Passes the retry decision on to the child's error event
    private class ChildRetryCallback(val childEvent: TaskEvent) : TaskEvent.RetryCallback {
        override fun onRetry(success: Boolean, restart: Boolean) {
            childEvent.retryCallback?.onRetry(success, restart)
        }
    }

    private class ChildEventRelay(val event: TaskEvent, val childEvent: TaskEvent) : geometry.Task2 {
        override fun run() {
            if (event.isAsyncDone) childEvent.markAsyncDone()
            childEvent.decrementPending()
        }
    }

    /**
     * False while the task runs and before it starts; true only after a finish with no error and
     * no cancel.
     */
    @get:JvmName("isSuccessProperty")
    val isSuccess: Boolean
        get() = isFinished && error == null && !isCancelled

    // The same states in the call form that callers also use (isSuccess(), getError(), setName()).
    fun isSuccess(): Boolean = isSuccess

    fun isFinished(): Boolean = isFinished

    fun isCancelled(): Boolean = isCancelled

    fun isRunning(): Boolean = isRunning

    fun getError(): RsError? = error

    fun setName(value: String?) {
        name = value
    }

}
