package geometry

import android.os.Handler
import android.os.Looper
import kotlin.math.min

/**
 * Runs an action again and again after growing delays, on the looper of the thread that created
 * it. The delays come from [setIntervals] (in seconds, the last one repeating), or double from one
 * second up to a limit when exponential, or stay at one second.
 * - [reset] and [setRunning] (true) start the repeating from the first delay;
 * - [retry] runs the action once after the next delay;
 * - [cancel] and [setRunning] (false) stop and go back to the first delay.
 */
class Repeater(private val action: () -> Unit) {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private var intervals: IntArray? = null
    private var exponential = false
    private var index = 0
    private var counter = 0
    private var repeating = false
    var name: String? = null

    private val run = Runnable {
        counter++
        if (repeating) scheduleNext()
        action()
    }

    fun setIntervals(vararg seconds: Int) {
        intervals = seconds
    }

    fun setExponential(value: Boolean) {
        exponential = value
    }

    fun getCounter(): Int = counter

    fun isRunning(): Boolean = repeating

    fun reset() {
        handler.removeCallbacks(run)
        index = 0
        repeating = true
        scheduleNext()
    }

    fun setRunning(value: Boolean) {
        if (value == repeating) return
        if (value) reset() else cancel()
    }

    fun retry() {
        handler.removeCallbacks(run)
        scheduleNext()
    }

    fun cancel() {
        handler.removeCallbacks(run)
        repeating = false
        index = 0
        counter = 0
    }

    private fun scheduleNext() {
        handler.postDelayed(run, nextDelaySeconds() * 1000L)
        index++
    }

    private fun nextDelaySeconds(): Long {
        val list = intervals
        return when {
            list != null && list.isNotEmpty() -> list[min(index, list.size - 1)].toLong()
            exponential -> 1L shl min(index, MAX_DOUBLINGS)
            else -> 1L
        }
    }

    companion object {
        /** Exponential delays stop growing at 2^10 s, about 17 minutes. */
        private const val MAX_DOUBLINGS = 10
    }
}
