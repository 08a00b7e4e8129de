package runtime

import androidx.core.content.ContextCompat
import geometry.ContextHolder
import geometry.Platform
import p8.RuntimeFlags
import rs.core.thread.ThreadController
import java.util.concurrent.Executor

/** The running program: its threads and clock, and what failed to load at start. */
object AppRuntime {
    val instance: AppRuntime
        get() = this

    fun get(): AppRuntime = this

    val mainThread: ThreadController
        get() = Platform.mainThread

    /** The app thread. */
    val thread: ThreadController
        get() = Platform.thread()

    val mainExecutor: Executor
        get() = ContextCompat.getMainExecutor(ContextHolder.context)

    /** Set when the native rendering library failed to load. */
    var rslibLoadFailed = false

    /** The first bundled resource that was found missing at start. */
    val resourceError: String?
        get() = RuntimeFlags.failedResourceName

    fun timeMs(): Long = Platform.currentTimeMillis()
}
