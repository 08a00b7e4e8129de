package core

import rs.core.event.EventListener
import timer.RsTimer

/**
 * Calls [callback] once when it has been started and not stopped or reset for [delayMs]
 * (by default 10 seconds): e.g. a landscape load that failed is tried again after a while.
 */
class Watchdog(private val callback: () -> Unit, delayMs: Long = DEFAULT_DELAY_MS) {
    /** Says in logs whose watchdog it is. */
    var name: String? = null
    private val timer = RsTimer(delayMs, 1)
    private val tickListener = EventListener<RsTimer> {
        timer.stop()
        callback()
    }

    init {
        timer.onTick.add(tickListener)
    }

    fun start() {
        timer.reset()
        timer.start()
    }

    fun stop() {
        timer.stop()
    }

    /** Stops it and forgets the time that had run. */
    fun reset() {
        timer.stop()
        timer.reset()
    }

    fun isStarted(): Boolean = timer.isRunning()

    fun dispose() {
        timer.stop()
        timer.onTick.remove(tickListener)
    }

    companion object {
        const val DEFAULT_DELAY_MS = 10_000L
    }
}
