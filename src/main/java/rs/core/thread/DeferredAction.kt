/*
 * Runs a function through the controller's Deferrer and merges repeated schedule calls into one
 * queued run. Here pending is true while nothing is queued. schedule flips it to false and
 * enqueues the action, and execute runs a queued action at once after cancel removes it from the
 * queue.
 */
package rs.core.thread

import geometry.Platform

class DeferredAction(private var function: () -> Unit, private val name: String, controller: ThreadController?) {
    constructor(validate: () -> Unit, name: String) : this(validate, name, null)

    /**
     * The flag is reset before the function runs, so the function can call schedule again and get
     * a fresh run.
     */
    private val action: () -> Unit = {
        pending = true
        function()
    }
    private var controller = controller ?: Platform.currentController() ?: Platform.mainController()
    private var pending = true
    private var deferrer: Deferrer = this.controller.deferrer

    fun execute() {
        controller.runOrPost {
            if (!pending) {
                cancel()
                action()
            }
        }
    }

    fun cancel() {
        controller.runOrPost {
            if (!pending) {
                pending = true
                deferrer.removeRunnable(action)
            }
        }
    }

    fun flush() {
    }

    fun schedule() {
        controller.runOrPost {
            if (pending) {
                pending = false
                if (!controller.isDisposed) {
                    deferrer.enqueue(action, name)
                }
            }
        }
    }

    fun invalidate() = schedule()

    fun validate() = execute()

    fun isPending() = pending
}
