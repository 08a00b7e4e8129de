package rs.core.task

import geometry.Platform

/**
 * Produces bytes off the task's thread, in doRun(); [getBytes] hands them out.
 */
abstract class ByteArrayTask : ScopedTask(Platform.getThreadController()) {
    abstract fun getBytes(): ByteArray?
}
