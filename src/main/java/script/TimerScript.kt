package script

import timer.RsTimer

/**
 * A script moved on by a frame timer of its own: [onTick] is called every frame while the script
 * runs and the timer is running ([setRunning]).
 */
open class TimerScript : Script() {
    val ticker = RsTimer(FRAME_MS)
    private var timerRunning = true

    private val tickListener = { e: RsTimer -> if (isRunning) onTick(e) }

    fun setRunning(value: Boolean) {
        timerRunning = value
        ticker.setRunning(value && isRunning)
    }

    open fun onTick(e: RsTimer) {
    }

    override fun doStart() {
        ticker.onTick.add(tickListener)
        ticker.setRunning(timerRunning)
    }

    override fun doFinish() {
        ticker.stop()
        ticker.onTick.remove(tickListener)
    }

    companion object {
        const val FRAME_MS = 16L
    }
}
