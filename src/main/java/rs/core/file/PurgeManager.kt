package rs.core.file

import rs.core.task.Task
import rs.core.task.Task2

/**
 * Keeps file downloads and the purge of old files apart: a download waits for the running purge,
 * and registers itself so that a purge can see it running.
 */
object PurgeManager {
    /** Set by the purge while it runs. */
    var purgeTask: Task2? = null

    fun currentPurgeTask(): Task2? = purgeTask?.takeIf { !it.isFinished }

    fun register(task: Task) = FileTaskRegistry.instance.register(task)
}
