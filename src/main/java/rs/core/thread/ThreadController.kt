package rs.core.thread

import kotlinx.coroutines.CoroutineDispatcher
import geometry.Task2
import kotlinx.coroutines.CoroutineScope
import rs.core.event.EventSignal
import kotlin.coroutines.CoroutineContext

/**
 * Runs work on one thread. [post], [execute] and [runOrPost] run at once when called on the owning
 * thread and queue otherwise (a composite task relies on this: the children its doInit adds are in
 * its pool when doInit returns); [postLambda] and [postLater] always queue. A controller is also a
 * coroutine scope whose context is its thread's dispatcher.
 */
interface ThreadController : CoroutineScope {
    val deferrer: Deferrer
    val dispatcher: CoroutineDispatcher
    val unconfinedDispatcher: CoroutineDispatcher
    val eventQueue: EventSignal<Any?>?
    val isDisposed: Boolean

    override val coroutineContext: CoroutineContext
        get() = dispatcher

    /** Throws when called off the owning thread. */
    fun checkThread()

    fun isThreadValid(): Boolean

    fun setDisposed(value: Boolean)

    fun postLambda(lambda: () -> Unit)

    fun postRunnable(runnable: Task2)

    fun postDelayed2(lambda: () -> Unit, delayMillis: Long)

    fun runOrPost(lambda: () -> Unit)

    /** Drops a lambda queued with [postDelayed2]. */
    fun cancel(lambda: () -> Unit)

    fun onIdle()

    fun dispose()

    fun post(lambda: () -> Unit) = runOrPost(lambda)

    fun post(runnable: Task2) = runOrPost { runnable.run() }

    fun postDelayed(lambda: () -> Unit, delayMillis: Long) = postDelayed2(lambda, delayMillis)

    fun postLater(lambda: () -> Unit) = postLambda(lambda)

    fun addTask(lambda: () -> Unit) = postLambda(lambda)

    fun scheduleOnce(lambda: () -> Unit) = postLambda(lambda)

    fun schedule(runnable: Task2) = postRunnable(runnable)

    fun queue(lambda: () -> Unit) = postLambda(lambda)

    fun enqueue(lambda: () -> Unit) = postLambda(lambda)

    fun execute(lambda: () -> Unit) = runOrPost(lambda)

    fun execute(runnable: Task2) = runOrPost { runnable.run() }

    fun assertThread() = checkThread()

    fun check() = checkThread()

    /** Makes sure that the work which follows, such as tidying files, runs on this thread. */
    fun cleanup() = checkThread()

    fun isCurrentThread(): Boolean = isThreadValid()

    fun isOwner(): Boolean = isThreadValid()

    fun isStopped(): Boolean = isDisposed

    fun postTask(runnable: Task2) = post(runnable)

    /** Lets the controller run what it holds back until it is idle. */
    fun flush() = onIdle()

    /** The controller's own queue, as the code that drains it before a first frame sees it. */
    val queue: Queue
        get() = Queue(this)

    class Queue(private val controller: ThreadController) {
        fun processQueue() = controller.flush()
    }

    /** Runs the lambda on this thread after what is already queued. */
    fun invokeLater(lambda: () -> Unit) = postLambda(lambda)
}
