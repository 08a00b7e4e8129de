/*
 * Binds a ThreadController to the thread that constructs it and makes calls from any other thread
 * fail loudly. The dispatchers are fetched lazily from Platform. Once a controller is disposed it
 * accepts every thread, so its checks stop failing after shutdown.
 */
package rs.core.thread

import app.reporting.Crashlytics
import geometry.Platform
import kotlinx.coroutines.CoroutineDispatcher
import rs.core.severe

abstract class AbstractAndroidThreadController : ThreadController {
    override val dispatcher: CoroutineDispatcher by lazy { Platform.mainDispatcher() }

    override val unconfinedDispatcher: CoroutineDispatcher by lazy { Platform.unconfinedDispatcher() }

    private var disposed = false
    /**
     * Captured at construction, so the instance must be created on the thread it is meant to
     * guard.
     */
    private val thread = Thread.currentThread()

    override fun checkThread() {
        if (isThreadValid()) return
        severe("Unexpected thread")
        Crashlytics.let { crashlyticsLogger ->
            crashlyticsLogger.setStringKey("thread", thread.toString())
            crashlyticsLogger.setStringKey("currentThread", Thread.currentThread().toString())
            // The cast throws if the main controller is not this type; the three keys let a crash
            // report compare the bound, calling and main threads.
            crashlyticsLogger.setStringKey("mainThread", (Platform.mainController() as AbstractAndroidThreadController).thread.toString())
        }
        throw IllegalThreadStateException("Unexpected thread")
    }

    @Synchronized
    override fun setDisposed(value: Boolean) {
        disposed = true
    }

    override fun isThreadValid(): Boolean {
        if (isDisposed) return true
        return thread == Thread.currentThread()
    }

    @get:Synchronized
    override val isDisposed: Boolean
        get() = disposed

    fun getThread() = thread

    override fun toString(): String {
        return "thread=$thread, this=${super.toString()}"
    }
}
