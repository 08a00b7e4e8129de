package rs.core.task

/**
 * Builds a task later, on the thread that will run it.
 */
fun interface TaskBuilder {
    fun build(): Task2
}
