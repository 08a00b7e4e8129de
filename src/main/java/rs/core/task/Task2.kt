package rs.core.task

/**
 * The task that the program's tasks extend.
 */
abstract class Task2 : Task() {
    fun interface FinishCallback : Task.FinishCallback
}
