package rs.core.task

import geometry.Platform

/**
 * Computes [result] off the task's thread, in doRun().
 */
abstract class ComputeTask : ScopedTask(Platform.getThreadController()) {
    abstract val result: Any?
}
