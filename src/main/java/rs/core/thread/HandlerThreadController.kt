/*
 * Implements ThreadController over an Android Handler: posted work runs on the handler's looper,
 * and runOrPost runs the lambda directly when the caller is already on the bound thread. Delayed
 * posts are tracked per lambda in pendingRunnables, so posting the same lambda again or cancelling
 * it can remove the earlier Handler callback.
 */
package rs.core.thread

import android.os.Handler
import android.os.Looper
import geometry.Platform
import geometry.Task2
import rs.core.event.EventSignal
import rs.core.formatStackTrace
import rs.core.p

class HandlerThreadController(private val handler: Handler) : AbstractAndroidThreadController() {

    override val deferrer: Deferrer = Deferrer(this)

    /**
     * Keyed by the lambda object and updated either on the main controller's thread or inside work
     * posted to the handler.
     */
    private val pendingRunnables = HashMap<() -> Unit, Runnable>()

    override fun cancel(lambda: () -> Unit) {
        Platform.mainController().checkThread()
        val runnable = pendingRunnables.remove(lambda) ?: return
        handler.removeCallbacks(runnable)
    }

    override fun onIdle() {
    }

    override fun postRunnable(runnable: Task2) {
        handler.post { runnable.run() }
    }

    override fun postLambda(lambda: () -> Unit) {
        handler.post { lambda() }
    }

    override val eventQueue: EventSignal<Any?>?
        get() = null

    override fun dispose() {
        // Removes the registry entry for the main looper's thread, whichever looper the handler
        // uses.
        ThreadControllerRegistry.unregisterController(Looper.getMainLooper().thread)
    }

    override fun postDelayed2(lambda: () -> Unit, delayMillis: Long) {
        val stackTrace = formatStackTrace()
        // posting the same lambda again replaces its pending runnable
        val delayedAction: () -> Unit = {
            val runnable = pendingRunnables.remove(lambda)
            if (runnable != null) {
                p("same lambda, removed current runnable\nstack trace...\n$stackTrace")
                handler.removeCallbacks(runnable)
            }
            val runnable1 = Runnable {
                pendingRunnables.remove(lambda)
                lambda()
            }
            pendingRunnables[lambda] = runnable1
            handler.postDelayed(runnable1, delayMillis)
        }
        // Off the main controller's thread, the map update is posted and done by the handler
        // rather than by the calling thread.
        if (Platform.mainController().isThreadValid()) {
            delayedAction()
            return
        }
        p("postDelayed(), lambda=${lambda.hashCode()}")
        handler.post { delayedAction() }
    }


    override fun runOrPost(lambda: () -> Unit) {
        if (isThreadValid()) {
            lambda()
        } else {
            handler.post { lambda() }
        }
    }
}
