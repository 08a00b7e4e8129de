/*
 * Batches lambdas queued on one controller's thread and runs them in a single posted flush.
 * enqueue posts flushAction at most once until that flush runs. flush repeatedly swaps out the
 * queue and drains it, so work queued by a running lambda runs in a later pass of the same flush.
 * removeRunnable reaches both the waiting queue and the batch being drained.
 */
package rs.core.thread

import app.reporting.Crashlytics
import rs.core.p

class Deferrer(private var threadController: ThreadController) {

    companion object

    private var executing = false
    private var scheduled = false
    private var disposed = false
    private val flushAction: () -> Unit = {
        scheduled = false
        flush()
    }
    private var queue: MutableList<DeferredEntry> = ArrayList()
    private var executingQueue: MutableList<DeferredEntry> = ArrayList()

    private fun drainQueue() {
        val pending = queue
        queue = ArrayList()
        // Kept so removeRunnable can mark entries of the current batch that have not run yet.
        executingQueue = pending
        for (entry in pending) {
            if (entry.isCancelled) {
                continue
            }
            entry.lambda()
        }
        executingQueue = ArrayList()
    }

    fun flush() {
        executing = true
        var i = 0
        while (queue.size != 0) {
            i++
            drainQueue()
            // Bounds loops where lambdas keep requeueing work: the loop stops after the 121st
            // pass, leaving i at 121.
            if (i > 120) {
                break
            }
        }
        executing = false
        if (queue.size != 0) {
            Crashlytics.recordException(IllegalStateException("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=" + queue.size))
            //try to fix
            drainQueue()
            p("after fix, myQueue.length=" + queue.size)
        }
        if (i > 120) {
            Crashlytics.recordException(IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=$i"))
        } else if (i > 5) {
            Crashlytics.recordException(IllegalStateException("Deferrer.apply(), many steps, be careful, n=$i"))
        }
    }

    fun enqueue(runnable: () -> Unit, name: String) {
        threadController.checkThread()
        val entry = DeferredEntry(runnable, name)
        queue.add(entry)
        if (!scheduled && !executing) {
            scheduled = true
            threadController.postLambda(flushAction)
        }
    }

    fun scheduleFlush() {
        threadController.runOrPost { flushAction() }
    }

    fun removeRunnable(lambda: () -> Unit) {
        threadController.checkThread()
        if (disposed) {
            return
        }
        for (entry in executingQueue) {
            // Matches by identity and stops at the first match, so a lambda queued twice keeps its
            // other entry.
            if (lambda === entry.lambda) {
                entry.isCancelled = true
                break
            }
        }
        var i = -1
        val length = queue.size
        var k = 0
        while (k < length) {
            if (lambda === queue[k].lambda) {
                i = k
                break
            }
            k++
        }
        if (i == -1) {
            return
        }
        queue.removeAt(i)
    }

    fun clear() {
        // After clearing, removeRunnable returns early on every call.
        disposed = true
        queue.clear()
    }

    fun post(lambda: () -> Unit) {
        threadController.postLambda(lambda)
    }
}
