package rs.core.file

import rs.core.task.Task

/**
 * Keeps file downloads and the purge of old files apart: a download waits for the running purge,
 * and registers itself so that a purge can see it running.
 */
object PurgeManager {
    /** Set by the purge while it runs. */
    var purgeTask: Task? = null

    fun currentPurgeTask(): Task? = purgeTask?.takeIf { !it.isFinished }

    fun register(task: Task) = FileTaskRegistry.instance.register(task)
}
