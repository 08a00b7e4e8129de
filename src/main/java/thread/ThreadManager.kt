package thread

import geometry.Platform
import rs.core.thread.ThreadController

/**
 * Hands out the calling thread's controller.
 */
object ThreadManager {
    @JvmStatic
    val current: ThreadController
        get() = Platform.getThreadController()

    @JvmStatic
    fun controller(): ThreadController = current
}
