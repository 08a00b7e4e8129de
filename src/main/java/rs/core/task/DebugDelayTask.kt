/*
 * Finishes the task when its RsTimer fires, after setting the label to the elapsed and the
 * configured time. The listener is attached at construction; when the task finishes, the timer is
 * stopped and the listener removed.
 */
package rs.core.task

import geometry.Platform
import rs.core.event.EventListener
import timer.RsTimer

class DebugDelayTask(private val millis: Long) : Task2() {
    private var startMillis: Long = 0

    private val timerListener= object : EventListener<Any?> {
        override fun onEvent(data: Any?) {
            handleValue(data as RsTimer)
        }

        fun handleValue(value: RsTimer) {
            val thiz = this@DebugDelayTask

            val time = Platform.timeMillis() - thiz.startMillis
            // For example, a 1000 ms delay that fires 1003 ms after start gives "debug,
            // time=1003/1000".
            thiz.label = "debug, time=" + time + "/" + thiz.getMillis()
            thiz.done()
        }

    }
    private val timer = RsTimer(millis, 1)

    init {
        timer.finishSignal.addListener(this.timerListener)
        progressable = true
    }

    fun getMillis(): Long {
        return millis
    }

    override fun doFinish(event: TaskEvent) {
        val thiz = this

        thiz.timer.stop()
        thiz.timer.finishSignal.removeListener(thiz.timerListener)
    }

    override fun doStart() {
        val thiz = this

        // Recorded before the timer starts, so the elapsed time covers the whole wait.
        thiz.startMillis = Platform.timeMillis()
        thiz.timer.start()
    }

    override fun toString(): String {
        return super.toString() + ", millis=" + millis
    }
}
