/*
 * Runs a group of child tasks as a single task, so that its progress, label, error and completion
 * come from its children. Children are added through posts to the composite's own thread and carry
 * a params map with a mode: parallel children go straight into the running pool, while successive
 * ones wait in a queue until the pool is empty. Listeners attached to each pooled child send
 * start, progress, label, error and finish events back to the composite thread. The finish handler
 * removes the child, promotes the next queued child, and calls done() when both pool and queue are
 * empty. A child's error or cancellation fails the whole group unless that child was added with
 * skipError or the composite is a watcher.
 */
package rs.core.task

import kotlinx.coroutines.CoroutineScope
import geometry.DebugFlags
import geometry.Platform
import geometry.Runner
import app.localization.Localizer
import app.reporting.Crashlytics as ErrorReporter
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.EventSignal
import rs.core.p
import rs.core.severe
import util.PathUtils

/**
 * Subclasses may fill the group in doInit() and react to each child that completes normally
 * through doChildFinish().
 */
open class CompositeTask : Task2() {
    /**
     * Called on the composite thread after a child leaves the pool without failing the group, and
     * after the next queued child has been promoted.
     */
    open fun doChildFinish(childTask: Task2) {}

    /**
     * In watcher mode the composite never starts children itself and removes each finished child.
     * Child failures do not end it, and adding a task while it is idle restarts it even if it had
     * already finished.
     */
    var isWatcher: Boolean = false

    // debug
    private var isDebugChildTracking = false


    /**
     * Params for each child added, keyed by the child's uin and holding KEY_MODE and possibly
     * KEY_SKIP_ERROR. An entry is removed when the child finishes or is removed, and finishChild
     * throws if it is missing.
     */
    private var taskDataMap = HashMap<Int, HashMap<String, String>>()

    /**
     * Children that are currently active, each with listeners attached; the group is complete only
     * when this list and queue are both empty.
     */
    private var pool = ArrayList<Task2>()
    /**
     * Successive children waiting, in insertion order, for the pool to empty.
     */
    private var queue = ArrayList<Task2>()

    /**
     * Children that have started; only these feed aggregateProgress. Finished children stay in the
     * list until doAfterFinish, so their totals keep counting.
     */
    private var trackedTasks: MutableList<Task2> = ArrayList()

    /**
     * Snapshot of the pool taken in doStart, drained one child per step by runStartQueue.
     */
    private var startQueue: ArrayList<Task2>? = null
    /**
     * Number of children removed from the pool since the last doStart.
     */
    private var finishedTaskCount = 0
    /**
     * Receives a ChildWrapperTask for each child that is still running after startChild started
     * it.
     */
    private val onNewTaskSignal: EventSignal<Any?> = EventSignal()

    /**
     * True only while doInit runs, so that children added then are pooled but not started;
     * runStartQueue starts them afterwards.
     */
    private var isInitializing = false


    // listeners
    private val onChildLabelChange: (Event?) -> Unit = { e ->
        onChildLabelChangeEvent(this, e)
    }

    /**
     * Label updates are posted, so the label is recomputed on the composite thread even when the
     * child fires from elsewhere.
     */
    private fun onChildLabelChangeEvent(composite: CompositeTask, e: Event?) {
        composite.threadController.post { refreshLabel(composite) }
    }

    private fun refreshLabel(composite: CompositeTask) {
        composite.updateLabel()
    }

    /**
     * Each listener is kept in a field so that detachChildListeners removes the same function
     * instance that attachChildListeners registered.
     */
    private val onChildStart: (Event?) -> Unit = { e ->
        onChildStartEvent(this, e)
    }


    /**
     * Begins counting the child's progress. A start from a child outside the pool is reported but
     * still tracked.
     */
    private fun onChildStartEvent(composite: CompositeTask, e: Event?): Unit {
        val childTask = (e as TaskEvent).task

        composite.trackedTasks.add(childTask)

        if (composite.pool.indexOf(childTask) == -1) {
            ErrorReporter.logException(IllegalStateException("Task started, but it does not belong to myPool"))
        }
    }

    private val onChildProgress: (Event?) -> Unit = { e ->
        onChildProgressEvent(this, e)
    }


    /**
     * The disposed-controller check is skipped when DebugFlags.enabled is set; a post that lands
     * after disposal is then logged by refreshProgress.
     */
    private fun onChildProgressEvent(composite: CompositeTask, e: Event?): Unit {
        if (!DebugFlags.enabled) {
            if (composite.threadController.isDisposed) return
        }

        composite.threadController.post { this.refreshProgress(composite) }
    }

    private fun refreshProgress(composite: CompositeTask) {
        if (composite.isDisposed) {
            ErrorReporter.logException(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
            return
        }
        composite.aggregateProgress()
    }

    private val onChildError: (Event?) -> Unit = { e ->
        onChildErrorEvent(this, e)
    }


    /**
     * A child error that carries an error and was added with skipError is dropped here. Every
     * other error is re-raised as the composite's own error event.
     */
    private fun onChildErrorEvent(composite: CompositeTask, e: Event?): Unit {
        val childEvent = e as TaskEvent
        val childTask = childEvent.task
        val uin = childTask.uin
        val map = composite.taskDataMap[uin]
        if (map == null) {
            ErrorReporter.logException(IllegalStateException("CompositeTask.onChildError(), data is null, task=" + childTask))
        } else {
            if (childTask.error != null && map.containsKey(KEY_SKIP_ERROR)) return
        }
        // Holds the child's event open. FinishRunnable balances this with decrementPending once
        // the composite's error event completes.
        childEvent.pendingAsyncCount += 1
        composite.threadController.post { dispatchError(composite, childTask, childEvent) }
    }

    /**
     * The composite takes over the child's error, and the retry callback it attaches lets
     * listeners of the composite answer the child's retry question.
     */
    private fun dispatchError(composite: CompositeTask, childTask: Task2, childEvent: TaskEvent) {
        val errorEvent = TaskEvent(TaskEvent.errorType)
        errorEvent.target = composite
        composite.error = childTask.error
        composite.errorEvent = errorEvent
        errorEvent.onDispatchComplete = FinishRunnable(errorEvent, childTask, childEvent)
        errorEvent.retryCallback = ErrorCallback(composite, childTask, childEvent)
        composite.onErrorSignal.dispatch(errorEvent)
    }

    private val onChildFinish: (Event?) -> Unit = { e ->
        onChildFinishEvent(this, e)
    }


    private fun onChildFinishEvent(composite: CompositeTask, e: Event?): Unit {
        val childTask = (e as TaskEvent).task
        val action: () -> Unit = {
            finishChild(composite, childTask)
        }
        composite.threadController.post(action)
    }

    /**
     * Runs on the composite thread. Listeners are detached first so that a late event from this
     * child cannot reach the composite again.
     */
    private fun finishChild(composite: CompositeTask, childTask: Task2) {
        composite.detachChildListeners(childTask)
        if (composite.isWatcher) {
            composite.removeChild(childTask)
        }
        if (composite.isDisposed) {
            ErrorReporter.logException(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
            return
        }
        val uin = childTask.uin
        val map = composite.taskDataMap[uin]
        // The params are taken out before the pool lookup, so a second finish for the same child
        // finds neither the entry nor a pool slot.
        composite.taskDataMap.remove(uin)
        val index = composite.pool.indexOf(childTask)
        if (index == -1) {
            if (composite.isFinished) return
            ErrorReporter.setStringKey("task.name", childTask.name)
            ErrorReporter.setStringKey("name", composite.name)
            ErrorReporter.setBoolKey("cancelled", composite.isCancelled)
            ErrorReporter.setBoolKey("this.disposed", composite.isDisposed)
            ErrorReporter.logException(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
            return
        }
        composite.pool.removeAt(index)
        composite.finishedTaskCount++
        if (composite.isCancelled) return
        val error = childTask.error
        // Example: when a successive child A fails without skipError, errorFinish ends the group
        // and queued child B is never promoted. With skipError set, B is pooled next.
        if (map != null) {
            if (!map.containsKey(KEY_SKIP_ERROR) && !composite.isWatcher) {
                if (error != null) {
                    composite.errorFinish(error)
                    return
                }
                if (childTask.isCancelled) {
                    if (!map.containsKey(KEY_SKIP_ERROR)) {
                        composite.errorFinish(
                            RsError(
                                "cancelled",
                                Localizer.localize("Error"),
                                "Child cancelled, child.name=" + childTask.name
                            )
                        )
                    }
                    return
                }
            }
            composite.startNextQueued()
            composite.doChildFinish(childTask)
            return
        }
        // A child present in the pool but without params breaks the add contract, so this throws
        // after recording context for the crash report.
        ErrorReporter.setStringKey("task.name", composite.name)
        ErrorReporter.setStringKey("childTask.name", childTask.name)
        ErrorReporter.setIntKey("childTask.hashCode", childTask.hashCode())
        ErrorReporter.setIntKey("childTask.uin", childTask.uin)
        throw IllegalStateException("data is null")
    }

    fun add(task: Task2) {
        this.add(task, false)
    }

    /**
     * Defaults to parallel mode, so the child joins the pool at once.
     */
    fun add(task: Task2, skipError: Boolean = false) {
        this.add(task, skipError, "parallel")
    }

    fun addOrNot(task: Task2?) {
        task?.let { this.add(it) }
    }

    fun addOrNot(task: Task2?, skipError: Boolean = false) {
        addOrNot(task, skipError, "parallel")
    }

    fun addOrNot(task: Task2?, skipError: Boolean, mode: String?) {
        task?.let { this.add(it, skipError, mode) }
    }

    /**
     * A null mode falls back to successive, and DEBUG_ALL_SUCCESSIVE forces every child to run one
     * at a time.
     */
    fun add(task: Task2, skipError: Boolean, mode: String?) {
        val map = HashMap<String, String>()
        if (skipError) {
            map[KEY_SKIP_ERROR] = KEY_SKIP_ERROR
        }
        // Only the presence of KEY_SKIP_ERROR is checked, never its value.
        map[KEY_MODE] = if (DEBUG_ALL_SUCCESSIVE) "successive" else mode ?: "successive"
        this.add(task, map)
    }

    fun add(task: Task2, params: HashMap<String, String>) {
        threadController.post { addOnTaskThread(this, task, params) }
    }

    /**
     * A child that belongs to another thread is wrapped in a ThreadSwitchTask, and that wrapper is
     * pooled in its place.
     */
    private fun addOnTaskThread(composite: CompositeTask, task: Task2, params: HashMap<String, String>) {
        if (composite.isDisposed) return
        if (task.threadController.isCurrentThread()) {
            composite.addWithParams(task, params)
            return
        }
        // the child lives on another thread, so it is added through a wrapper task
        val switchTask = ThreadSwitchTask(task, "CompositeTask.threadSwitch for " + task.name)
        if (composite.isWatcher) {
            switchTask.setStartTarget(false)
            switchTask.start()
        }
        composite.addWithParams(switchTask, params)
    }

    /**
     * A task that has already finished is ignored. Any mode other than successive or parallel
     * throws after recording the value.
     */
    private fun addWithParams(task: Task2?, params: HashMap<String, String>) {
        if (task == null) {
            ErrorReporter.logException(IllegalStateException("CompositeTask.add(), task missing, task"))
            return
        }
        if (task.isFinished) return
        val mode = params[KEY_MODE]
        if (mode != "successive" && mode != "parallel") {
            ErrorReporter.setStringKey(KEY_MODE, mode)
            throw IllegalArgumentException("CompositeTask.add(), unexpected mode")
        }
        this.taskDataMap[task.uin] = params
        this.addChild(task)
        // A successive child that is already running bypasses the queue. One that is not running
        // joins the pool only when the pool is empty; otherwise it waits in the queue.
        if (!task.isRunning && mode != "parallel") {
            if (mode == "successive") {
                val poolSize = pool.size
                if (poolSize == 0) {
                    addToPool2(task)
                } else {
                    queue.add(task)
                }
            }
        } else {
            if (pool.indexOf(task) != -1) {
                ErrorReporter.setStringKey("", task.toString())
                ErrorReporter.setStringKey("this", toString())
                ErrorReporter.logException(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
            }
            addToPool2(task)
        }
        aggregateProgress()
        updateLabel()
        // A watcher that is idle restarts itself, and its finished flag is cleared first so the
        // start can run again.
        if (isWatcher && !isRunning) {
            if (isFinished) {
                isFinished = false
            }
            start()
        }
        // This promotes a queued child if the pool has emptied, or calls done() when nothing is
        // left.
        startNextQueued()
    }

    /**
     * Must run on the composite thread, as it mutates pool without locking.
     */
    private fun addToPool2(task: Task2) {
        val tc = threadController
        tc.assertThread()
        if (isDebugChildTracking) {
            p("addToPool(), task=${task}, this=${this}")
        }
        val taskIsFinished = task.isFinished
        if (taskIsFinished) {
            ErrorReporter.logException(IllegalStateException("task is finished: ${task}, skipped"))
            return
        }
        pool.add(task)
        attachChildListeners(task)
        // A child starts right away only while the composite is running normally. Otherwise
        // doStart's start queue starts it later, or a watcher relies on the child being started
        // elsewhere.
        if (isRunning && !isWatcher && !task.isRunning && !isInitializing) {
            startChild(task)
        }
        aggregateProgress()
    }

    /**
     * Does nothing while any pool child remains. Queued tasks that have already finished or been
     * cancelled are discarded through remove() until a live one is found.
     */
    private fun startNextQueued() {
        val tc = threadController

        tc.assertThread()
        var size = pool.size
        if (size == 0) {
            var task: Task2?
            while (true) {
                size = queue.size
                if (size == 0) {
                    task = null
                    break
                }
                task = queue.removeAt(0)
                if (!task.isFinished && !task.isCancelled) {
                    break
                }
                remove(task)
            }
            // An empty queue with an empty pool means every child is done, so the composite
            // completes unless it has already finished.
            if (task == null) {
                if (isFinished) return
                done()
                return
            }
            if (pool.indexOf(task) != -1) {
                ErrorReporter.logException(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
            }
            if (isCancelled) {
                ErrorReporter.logException(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
                return
            }
            addToPool2(task)
        }
    }

    /**
     * Mirrors attachChildListeners.
     */
    private fun detachChildListeners(task: Task2) {
        task.onStartSignal.remove(onChildStart)
        task.onProgressSignal.remove(onChildProgress)
        task.onLabelChangeSignal.remove(onChildLabelChange)
        task.onErrorSignal.remove(onChildError)
        task.onFinishSignal.remove(onChildFinish)
    }

    private fun attachChildListeners(task: Task2) {
        task.onStartSignal.add(onChildStart)
        task.onProgressSignal.add(onChildProgress)
        task.onLabelChangeSignal.add(onChildLabelChange)
        task.onErrorSignal.add(onChildError)
        task.onFinishSignal.add(onChildFinish)
    }

    /**
     * The pool is swapped for a fresh list before the loop, so changes made by cancel callbacks do
     * not touch the list being iterated. Queued tasks are dropped without being cancelled.
     */
    override fun doCancel() {
        if (pool.size != 0) {
            val tasks = pool
            pool = ArrayList<Task2>()
            for (task in tasks) {
                detachChildListeners(task)
                if (task.isCancellable) {
                    task.cancel()
                }
            }
        }
        queue = ArrayList<Task2>()
    }

    /**
     * Because add() only posts, the task is started here rather than through the pool. If it has
     * already finished when the posted add runs, addWithParams drops it.
     */
    protected fun startNewCoroutineTask(block: () -> Unit) {
        var task = CoroutineTask(block, Platform.coroutineScope());
        this.add(task)
        if (!task.isRunning) {
            task.start()
        }
    }

    /**
     * doInit runs with isInitializing set, so children it adds are only pooled. They are started
     * afterwards through the start queue.
     */
    override fun doStart() {
        if (isDisposed) {
            ErrorReporter.setStringKey("this", toString())
            ErrorReporter.setStringKey("name", name)
            ErrorReporter.logException(IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
        }
        isInitializing = true
        doInit()
        isInitializing = false
        if (isFinished) return
        finishedTaskCount = 0
        val childTasks = children
        for (childTask in childTasks) {
            if (childTask.isRunning) {
                trackedTasks.add(childTask as Task2)
            }
        }
        aggregateProgress()

        updateLabel()
        if (isFinished) return
        val poolSize = pool.size
        if (poolSize == 0 && queue.size == 0) {
            done()
            return
        }

        // The pool is copied because starting a child can finish it synchronously and shrink the
        // pool during the walk.
        val list = ArrayList<Task2>(poolSize)
        for (i in 0..<pool.size) {
            val task = pool[i]
            list.add(i, task)
        }
        startQueue = list

        processStartQueue.invoke()
    }

    /**
     * A child that finished inside start() is not announced on onNewTaskSignal.
     */
    private fun startChild(task: Task2) {
        task.start()

        if (!task.isRunning) return

        val tw = ChildWrapperTask(task)
        onNewTaskSignal.dispatch(tw)
    }

    override fun doDispose() {
        pool.clear()
        queue.clear()
        taskDataMap.clear()
        super.doDispose()
    }

    /**
     * Throws on a disposed composite. Pool children also lose their listeners, so a later finish
     * from them is not handled.
     */
    fun remove(task: Task2) {
        if (isDisposed) {
            throw IllegalStateException("the task is disposed, task=$this")
        }
        removeChild(task)

        this.taskDataMap.remove(task.uin)
        if (pool.remove(task)) {
            detachChildListeners(task)
        }
        if (pool.contains(task)) {
            ErrorReporter.logException(IllegalStateException("Pool contains task, this=$this, task=$task"))
        }
        if (queue.contains(task)) {
            ErrorReporter.logException(IllegalStateException("Queue contains task, this=$this, task=$task"))
        }
    }

    /**
     * Kept as a field so that runStartQueue can post the same function instance as its next step.
     */
    private var processStartQueue: () -> Unit =
        { runStartQueue(this) }


    /**
     * Starts one child per call. Example: for a snapshot [A, B, C], A is started and the next call
     * is posted, then B, then C. After the last one, startNextQueued checks whether the group is
     * already complete.
     */
    private fun runStartQueue(composite: CompositeTask): Unit {
        val startQueue = composite.startQueue ?: return
        if (startQueue.size == 0) return

        val task = startQueue.removeAt(0)
        if (!composite.isWatcher && !task.isRunning && !task.isFinished) {
            composite.startChild(task)
        }
        if (composite.isFinished) return
        if (startQueue.size == 0) {
            composite.startNextQueued()
            return
        }
        if (composite.isFinished) return
        val deferrer = checkNotNull(Platform.threadManager()).controller()
        val size = composite.pool.size
        val first = if (size == 0) null else composite.pool[0]
        val action = composite.processStartQueue
        // When the first pool child is a NoOpTask, the next step runs at once instead of being
        // posted to the thread manager's controller.
        if (size == 0 || first !is NoOpTask) {
            deferrer.post(action)
        } else {
            action.invoke()
       }
    }

    protected open fun doInit() {
        // no-op
    }

    /**
     * Progress comes from aggregateProgress, which calls super.progress directly. A direct call
     * here still passes through but is reported as unexpected.
     */
    override fun progress(done: Int, total: Int) {
        super.progress(done, total)
        severe("CompositeTask.progress() is not expected to be called")
    }

    /**
     * A successful finish with children still pooled is only reported. After an error or
     * cancellation the remaining children are detached and cancelled, the same way doCancel does
     * it.
     */
    override fun doFinish(e: TaskEvent) {
        val tc = threadController
        tc.assertThread()
        if (pool.size != 0) {
            if (this.error == null && !this.isCancelled) {
                ErrorReporter.logException(IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks"))
            } else {
                // cancel pending tasks
                val tasks: MutableList<Task2> = pool
                pool = java.util.ArrayList<Task2>()
                for (task in tasks) {
                    detachChildListeners(task)
                    if (task.isCancellable) {
                        task.cancel()
                    }
                }
            }
            if (pool.size != 0) {
                ErrorReporter.logException(IllegalStateException("CompositeTask.myPool.size() is not empty"))
            }
            queue = java.util.ArrayList<Task2>()
        }

        aggregateProgress()
    }

    /**
     * The composite stays needed while any child is pooled or queued.
     */
    override fun doNeed(): Boolean {
        return isNeed || pool.size != 0 || queue.size != 0
    }

    /**
     * Unlinks every child from this parent and forgets tracked progress, so a later restart counts
     * from scratch.
     */
    override fun doAfterFinish() {
        for (childTask in children) {
            childTask.parent = null
        }
        children.clear()
        trackedTasks.clear()
    }

    /**
     * Uses the first non-null label in pool order. If every pooled child has a null label, the
     * current label is kept.
     */
    private fun updateLabel() {
        val poolSize = pool.size
        if (poolSize == 0) {
            label = null
            return
        }

        for (i in 0..<poolSize) {
            val task = pool[i]
            val label = task.label
            if (label != null) {
                this.label = label
                return
            }
        }
    }

    /**
     * Sums units and totals over the tracked children, skipping any whose total is zero. Example:
     * 3/10, 0/0 and 5/5 give progress(8, 15).
     */
    private fun aggregateProgress() {
        var total = 0
        var done = 0
        trackedTasks.forEach { child ->
            if (!child.units.toFloat().isNaN() && child.totalUnits != 0) {
                done += child.units
                total += child.totalUnits
            }
        }
        super.progress(done, total)
    }

    /**
     * Set as the composite error event's completion step. It hands the async-done state back to
     * the child's event on the child's thread.
     */
    protected class FinishRunnable(
        private val errorEvent: TaskEvent,
        private val child: Task2,
        private val taskEvent: TaskEvent
    ) : Runner {
        private fun runFinish(asyncDone: Boolean, event: TaskEvent) {
            if (asyncDone) {
                event.markAsyncDone()
            }
            event.decrementPending()
        }

        override fun run() {
            val asyncDone = errorEvent.isAsyncDone
            child.threadController.post { runFinish(asyncDone, taskEvent) }
        }
    }

    /**
     * Carries a retry decision from the composite's listeners back to the child. A retry first
     * clears the composite's error, then the child's own retry callback runs on the child's
     * thread.
     */
    protected class ErrorCallback(
        private val composite: CompositeTask,
        private val child: Task2,
        private val taskEvent: TaskEvent
    ) : TaskEvent.RetryCallback {
        private fun invokeCallback(event: TaskEvent, retry: Boolean, handled: Boolean) {
            val callback = checkNotNull(event.retryCallback)
            callback.onRetry(retry, handled)
        }

        override fun onRetry(retry: Boolean, handled: Boolean) {
            if (retry) {
                composite.error = null
            }
            child.threadController.post { invokeCallback(taskEvent, retry, handled) }
        }
    }

    /**
     * Runs a block inside the given coroutine scope as an ordinary child task.
     */
    protected class CoroutineTask(private val block: () -> Unit, scope: CoroutineScope) : ScopedTask(scope) {
        override fun doRun() {
            block.invoke()
        }
    }

    /**
     * Lists each pooled child on its own line, for error reports.
     */
    override fun toString(): String {
        var s = "CompositeTask, name=${name}"
        if (pool.size == 0) {
            s += ", no children"
        } else {
            for (task in pool) {
                s += PathUtils.format("\nchild=${task}")
            }
        }
        return s
    }

    /**
     * KEY_MODE and KEY_SKIP_ERROR are the keys of the per-child params map.
     */
    companion object {
        @JvmField
        var DEBUG_ALL_SUCCESSIVE: Boolean = false
        const val KEY_SKIP_ERROR: String = "skipError"
        const val KEY_MODE: String = "mode"
    }
}
