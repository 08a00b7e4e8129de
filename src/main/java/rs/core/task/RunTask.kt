package rs.core.task

import geometry.Platform

/**
 * Computes [output] off the task's thread, in doRun().
 */
abstract class RunTask : ScopedTask(Platform.getThreadController()) {
    abstract val output: Any?
}
