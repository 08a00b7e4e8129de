/*
 * Base lifecycle for one tutorial guide shown on a landscape window. The controller calls
 * attachListeners, which marks the guide started, subscribes to the window's pause, resume,
 * layout, mode and game-state signals, then runs doStart. complete removes those subscriptions,
 * runs the finish hooks, clears the controller's slot, fires finishedEvent and disposes. When any
 * subscribed signal fires, suspension is recomputed, and onSuspended or onResumed runs only on a
 * change. A one-shot timer, paused along with the window, calls onTimedOut, which completes the
 * guide by default.
 */
package app.tutorial

import geometry.Platform
import app.hud.LandscapeHud
import app.reporting.Crashlytics as ErrorReporter
import app.window.LandscapeWindow
import rs.core.event.EventListener
import rs.core.event.EventSignal
import timer.RsTimer

abstract class Guide(host: GuideController) {
    /** Set when a notification asks for the guide: it is started at once. */
    @JvmField
    var forced = false
    var started = false
    val isStarted: Boolean
        get() = started
    var isCancelled = false
    var timedOut = false
    var animated = false
    protected var disposed = false
    protected var suspended = false
    private var timerActive = false

    protected val host: GuideController = host
    var finishedEvent = EventSignal<Guide>()
    val onFinish: EventSignal<Guide>
        get() = finishedEvent
    /**
     * The default delay is 1000 ms, and restartTimer replaces it. When the timer fires, onTimeout
     * sets timedOut and calls onTimedOut.
     */
    private val timer = RsTimer(1000L, 1).apply {
        event.add(this@Guide::onTimeout)
    }

    private val pauseTimerAction = { pauseTimerAndUpdate() }

    private val resumeTimerAction = { resumeTimerAndUpdate() }

    private val suspendListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateSuspended()
        }
    }

    private val layoutAction = { updateSuspended() }

    private val modeChangeAction = { updateSuspended() }

    fun restartTimer(delayMs: Long) {
        timer.reset()
        timer.delay = delayMs
        timer.start()
    }

    fun attachListeners() {
        started = true
        window.onPause.add(pauseTimerAction)
        window.onResume.add(resumeTimerAction)
        window.onWindowModeChange.add(this::onWindowModeChange)
        window.gameController.stateSignal.add(suspendListener)
        window.onLayout.add(layoutAction)
        window.onModeChange.add(modeChangeAction)
        // The initial state is stored without calling onSuspended or onResumed, so a guide started
        // while the window is already paused gets no suspend callback.
        suspended = shouldSuspend()
        startGuide()
    }

    protected open fun startGuide() {
        doStart()
    }

    /** Set once the guide was asked to finish early, as isCancelled. */
    val finishRequested: Boolean
        get() = isCancelled

    /** Starts the guide through its controller. */
    fun show() {
        host.startGuide(this)
    }

    fun cancel() {
        isCancelled = true
        complete()
    }

    fun stopTimer() {
        timer.stop()
    }

    fun dispose() {
        // Repeat calls return here. This also stops the cancel below from re-entering, since
        // cancel leads through complete back to dispose.
        if (disposed) return
        disposed = true
        timer.stop()
        timer.event.remove(this::onTimeout)
        // A still-running guide is cancelled, so its finish hooks and finishedEvent run with
        // isCancelled set.
        if (started) cancel()
        doDispose()
        onDisposed()
    }

    protected open fun onDisposed() {}
    protected open fun doStart() {}
    protected open fun doFinish() {}
    protected open fun doDispose() {}
    protected open fun onBeforeFinish() {}
    protected open fun onSuspended() {}
    protected open fun onResumed() {}
    protected open fun onTimedOut() {
        complete()
    }

    fun complete() {
        // A second complete, or one made before attachListeners, is reported and otherwise
        // ignored.
        if (!started) {
            ErrorReporter.log("this", toString())
            ErrorReporter.recordException(IllegalStateException("Guide was finished, skipped"))
            return
        }
        started = false
        timer.stop()
        window.onPause.remove(pauseTimerAction)
        window.onResume.remove(resumeTimerAction)
        window.onWindowModeChange.remove(this::onWindowModeChange)
        window.gameController.stateSignal.remove(suspendListener)
        window.onLayout.remove(layoutAction)
        window.onModeChange.remove(modeChangeAction)
        doFinish()
        onBeforeFinish()
        // The slot is cleared before finishedEvent fires, so a listener that starts another guide
        // finds no current guide to cancel.
        host.clearGuide(this)
        finishedEvent.fire(this)
        // Listeners may already have disposed the guide; in that case this call returns at once.
        dispose()
    }

    protected val windowContext: LandscapeHud
        get() {
            // Each read refreshes the accelerometer controller before returning the HUD.
            window.accelerometerController.update()
            return window.hudController.hud
        }

    protected val window: LandscapeWindow
        get() = host.window

    /** The window the guide shows on. */
    protected fun screen(): LandscapeWindow = window

    fun onTimeout(timer: RsTimer) {
        timedOut = true
        onTimedOut()
    }

    private fun onWindowModeChange() {
        // The suspended state is re-evaluated on the next pass of the main thread
        Platform.getThread().post { updateSuspended() }
    }

    private fun updateSuspended() {
        Platform.getThread().check()
        val suspended = shouldSuspend()
        // Callbacks fire only on a transition; an unchanged state returns early.
        if (this.suspended == suspended) return
        this.suspended = suspended
        if (suspended) {
            onSuspended()
        } else {
            onResumed()
        }
    }

    private fun shouldSuspend(): Boolean {
        // The guide is suspended while the window is paused, a game is running, a native window is
        // open, or the mode is anything other than REGULAR.
        return window.isPaused || window.gameController.game != null || window.hasNativeWindows() || window.mode != LandscapeWindow.Mode.REGULAR
    }

    private fun pauseTimerAndUpdate() {
        // Remembers whether the timer was running, so resume restarts only a timer that was active
        // at pause.
        timerActive = timer.isActive
        timer.stop()
        updateSuspended()
    }

    private fun resumeTimerAndUpdate() {
        if (timerActive) timer.start()
        updateSuspended()
    }
}
