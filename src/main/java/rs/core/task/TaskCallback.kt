package rs.core.task

/**
 * Work that a coroutine runs ([onRun], on the coroutine's thread) and the report that it is over
 * ([onCompleted], on the task's thread).
 */
abstract class TaskCallback {
    protected abstract fun onRun()

    protected abstract fun onCompleted()

    fun dispatchRun() = onRun()

    fun dispatchCompleted() = onCompleted()
}
