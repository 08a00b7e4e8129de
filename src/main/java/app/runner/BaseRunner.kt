package app.runner

import ca.Runner
import rs.core.event.EventSignal
import tg.View

abstract class BaseRunner(view: View) : Runner() {
    private var running = false
    protected var view = view
    var visible = false

    /**
     * Is being invoked when we need to start this runner.
     */
    protected abstract fun onStart()

    /**
     * Is being invoked when we need to stop this runner.
     */
    protected abstract fun onStop()

    /**
     * Handles the callback passed to [attachCallback].
     */
    protected abstract fun onAttachCallback(callback: () -> Unit)

    val events: EventSignal<Any?> = EventSignal()

    init {
        @Suppress("LeakingThis")
        setEnabled(true)
    }

    /**
     * Throws unless started. onStop runs while the runner still counts as running, and the null
     * event is dispatched only after the flag is cleared.
     */
    fun stop() {
        if (!running) {
            throw Error("Not running")
        }
        onStop()
        running = false
        events.dispatch(null)
    }

    fun attachCallback(callback: () -> Unit) {
        onAttachCallback(callback)
    }


    /**
     * Throws if already running. The flag is set only after onStart returns, so if onStart throws,
     * the runner stays stopped.
     */
    fun start() {
        if (running) {
            throw Error("Already running")
        }
        onStart()
        running = true
    }
}
