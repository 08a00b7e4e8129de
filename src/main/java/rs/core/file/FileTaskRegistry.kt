package rs.core.file

import rs.core.task.Task

/**
 * Keeps the file tasks that are running, from register until they finish.
 */
object FileTaskRegistry {
    val instance: FileTaskRegistry
        get() = this

    private val tasks = LinkedHashSet<Task>()

    @Synchronized
    fun register(task: Task) {
        if (task.isFinished || !tasks.add(task)) return
        task.onFinishSignal.add { _: Any? -> unregister(task) }
    }

    @Synchronized
    private fun unregister(task: Task) {
        tasks.remove(task)
    }

    @Synchronized
    fun isBusy(): Boolean = tasks.isNotEmpty()
}
