package script

import rs.core.event.EventListener
import rs.core.event.EventSignal
import time.Ticker

/**
 * A unit of scripted behaviour: it is started once, runs (moved on by a ticker when it has one)
 * and finishes by itself, or is cancelled. [onFinish] is dispatched on every finish, cancelled or
 * not; a cancelled script says so in [isCancelled].
 */
open class Script {
    /** Hears that a script finished. */
    interface ScriptListener {
        fun onFinish(s: Script)
    }

    interface Listener : ScriptListener

    /** What [onFinish] dispatches. */
    class Context(val script: Script)

    @JvmField
    val onFinish = EventSignal<Context>()

    var isStarted = false
        private set
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var isDisposed = false
        private set

    private var ticker: Ticker? = null
    private val tickListener = EventListener<Long> { tick(it) }

    fun setTicker(ticker: Ticker?) {
        if (isRunning) this.ticker?.onTick?.remove(tickListener)
        this.ticker = ticker
        if (isRunning) ticker?.onTick?.add(tickListener)
    }

    fun getTicker(): Ticker? = ticker

    open fun start() {
        check(!isStarted) { "Script already started" }
        isStarted = true
        isRunning = true
        ticker?.onTick?.add(tickListener)
        doStart()
    }

    /** Ends the script: it stops ticking, then [doFinish] runs and [onFinish] is dispatched. */
    fun finish() {
        if (!isStarted || isFinished) return
        isRunning = false
        isFinished = true
        ticker?.onTick?.remove(tickListener)
        doFinish()
        onFinish.dispatch(Context(this))
    }

    fun cancel() {
        if (!isStarted || isFinished) return
        isCancelled = true
        doCancel()
        finish()
    }

    /** Cancels a running script; a script that was never started is finished as cancelled. */
    fun stop() {
        onStop()
        if (!isStarted) {
            isStarted = true
            isCancelled = true
            isFinished = true
            onFinish.dispatch(Context(this))
            return
        }
        cancel()
    }

    open fun dispose() {
        if (isDisposed) return
        if (isRunning) cancel()
        isDisposed = true
        doDispose()
        onFinish.removeAll()
    }

    /** Moves the script on by dt ms of frame time. */
    fun tick(dt: Long) {
        if (!isRunning || !play) return
        doTick(dt)
    }

    protected open fun doStart() {
    }

    protected open fun doFinish() {
    }

    protected open fun doCancel() {
    }

    protected open fun onStop() {
    }

    protected open fun doDispose() {
    }

    protected open fun doTick(dt: Long) {
    }

    /** Runs the callback with this script when it finishes. */
    fun setOnFinishCallback(callback: (Script) -> Unit) {
        onFinish.add { c: Context -> callback(c.script) }
    }

    private var play = true

    fun isPlay(): Boolean = play

    /** A script that does not play stands still: its ticker no longer moves it on. */
    fun setPlay(value: Boolean) {
        play = value
    }
}
