package bootstrap

import geometry.Platform

/**
 * Makes sure the program's runtime (its thread controllers) is up before work that needs it, and
 * checks which thread a piece of work runs on.
 */
object Bootstrap {
    /** Sets up the runtime if the program's start has not done so yet; must run on the main thread. */
    @JvmStatic
    fun initialize() {
        if (!Platform.isInitialized) Platform.init()
    }

    @JvmStatic
    fun init() = initialize()

    @JvmStatic
    fun ensure() = initialize()

    @JvmStatic
    fun ensureInitialized() = initialize()

    /** Throws if the runtime is not up. */
    @JvmStatic
    fun check() {
        check(Platform.isInitialized) { "Bootstrap is not initialized" }
    }

    @JvmStatic
    fun assertReady() = check()

    @JvmStatic
    fun assertMainThread() = Platform.mainController().checkThread()

    @JvmStatic
    fun assertUiThread() = Platform.mainController().checkThread()

    /** Throws on the main thread: blocking work (a server call, a transaction) runs off it. */
    @JvmStatic
    fun assertBackgroundThread() = assertWorkerThread()

    /** Throws on the main thread: work of this kind runs on a worker (Dispatchers.Default). */
    @JvmStatic
    fun assertWorkerThread() = check(!Platform.mainController().isThreadValid()) { "Unexpected thread" }
}
