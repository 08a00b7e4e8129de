package rs.core.task

/**
 * The task that the program's tasks extend.
 */
abstract class Task2 : Task() {
    fun interface FinishCallback : Task.FinishCallback

    companion object {
        /** A task that is gone (null) has finished too. */
        @JvmStatic
        fun isFinished(task: Task?): Boolean = task == null || task.isFinished
    }
}
