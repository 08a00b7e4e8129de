package xc

import rs.core.task.Task

/** What the host sets up for the app's settings at start: the task that prepares storage. */
class AppOptions {
    var storageSetupTask: Task? = null
}
