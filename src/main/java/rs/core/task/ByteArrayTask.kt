package rs.core.task

import geometry.Platform
import rs.core.RsError

/**
 * Produces bytes off the task's thread, in doRun(); [getBytes] hands them out.
 */
abstract class ByteArrayTask : ScopedTask(Platform.getThreadController()) {
    abstract fun getBytes(): ByteArray?

    /** Records the failure; the task finishes with it once doRun returns. */
    @JvmName("failWith")
    protected fun setError(value: RsError) = errorFinish(value)
}
