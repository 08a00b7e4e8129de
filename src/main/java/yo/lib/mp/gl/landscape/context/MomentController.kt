package yo.lib.mp.gl.landscape.context

import geometry.Platform
import rs.core.event.EventListener
import time.Moment
import time.Ticker

/**
 * Moves the moment that a landscape shows: to a chosen time at once, or back to the present
 * ("live") in a short transition that the ticker steps, while which the live transition is
 * pending. A time chosen during the transition ends it.
 */
class MomentController(val moment: Moment, private val ticker: Ticker) {
    private var liveTransitionPending = false
    private var fromMs = 0L
    private var elapsedMs = 0L
    private val tickListener = EventListener<Long> { onTick(it) }

    fun isLiveTransitionPending(): Boolean = liveTransitionPending

    fun setInstantMoment(value: Moment) {
        stopTransition()
        moment.assign(value)
    }

    fun setInstantLocalTimeMs(ms: Long) {
        stopTransition()
        moment.setTimeMs(ms)
    }

    fun goLive() {
        if (moment.isLive() || liveTransitionPending) return
        liveTransitionPending = true
        fromMs = moment.getTimeMs()
        elapsedMs = 0L
        ticker.onTick.add(tickListener)
    }

    private fun onTick(deltaMs: Long) {
        elapsedMs += deltaMs
        if (elapsedMs >= LIVE_TRANSITION_MS) {
            stopTransition()
            moment.setLive()
            return
        }
        val now = Platform.currentTimeMs()
        moment.setTimeMs(fromMs + (now - fromMs) * elapsedMs / LIVE_TRANSITION_MS)
    }

    private fun stopTransition() {
        if (!liveTransitionPending) return
        liveTransitionPending = false
        ticker.onTick.remove(tickListener)
    }

    companion object {
        const val LIVE_TRANSITION_MS = 500L
    }

    /** Whether the moment follows the present. */
    fun isPlay(): Boolean = moment.isLive()

    /** Lets the moment follow the present, or holds it where it stands. */
    fun setPlay(value: Boolean) {
        stopTransition()
        if (value) moment.setLive() else moment.freeze()
    }

    /** Ends a running transition where it stands. */
    fun cancel() = stopTransition()
}
