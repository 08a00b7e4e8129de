package rs.core.task

/**
 * Builds a task later, on the thread that will run it.
 */
abstract class TaskBuilder {
    abstract fun build(): Task2
}
