package rs.core.task

import geometry.Platform

/**
 * Computes a value off the task's thread, in doRun(); [getResult] hands it out.
 */
abstract class ValueTask : ScopedTask(Platform.getThreadController()) {
    abstract fun getResult(): Any?
}
