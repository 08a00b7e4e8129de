/*
 * Runs one location request for GeoLocationMonitor as a task. It finishes at once from the
 * monitor's last known location, or waits for a result or a timeout. For a live request it arms a
 * timer and registers itself with the host, which delivers the answer through onLocationResult.
 * doFinish then tears both down. doStart must run on the dispatcher thread.
 */
package app.location

import geometry.Platform
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskEvent
import timer.RsTimer

class GeoLocationRequestTask(private val host: GeoLocationMonitor) : Task2() {
    private var timer: RsTimer? = null
    var preferCache: Boolean = false
    var timeoutMillis: Long = 5000L
    var location: LocationInfo? = null
    private var fromCache = false

    private val timeoutListener = object : EventListener<Any?> {
        fun onTimeout(event: RsTimer) {
            if (GeoLocationMonitor.debugEnabled) {
                log("GeoLocationMonitor.onTimeOut()")
            }
            // A timeout fails the task, and doFinish then stops the timer and unregisters from the
            // host.
            errorFinish(RsError("Error", "timeout"))
        }

        override fun onEvent(value: Any?) {
            onTimeout(value as RsTimer)
        }
    }

    init {
        name = "GeoLocationRequestTask()"
    }

    private fun startRequest() {
        // The cached path starts no timer and registers nothing, which is why doFinish returns
        // early when fromCache is set.
        if (preferCache && host.lastLocationInfo != null) {
            location = host.lastLocationInfo
            fromCache = true
            done()
        } else {
            val timer = RsTimer(timeoutMillis, 1)
            timer.onTick.add(timeoutListener)
            timer.start()
            this.timer = timer
            host.addTask(this)
        }
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (fromCache) {
            return
        }

        val timer = this.timer
        if (timer != null) {
            timer.onTick.remove(this.timeoutListener)
            timer.stop()
            this.timer = null
        }

        host.removeTask(this)
    }

    override fun doStart() {
        Platform.dispatcher().checkThread()
        if (GeoLocationMonitor.debugEnabled) {
            log("LocationRequestTask.doStart()")
        }
        startRequest()
    }

    fun onLocationResult(value: LocationInfo?, error: RsError?) {
        // An error wins over any value. A null value with no error still finishes successfully,
        // with location null.
        if (error != null) {
            errorFinish(error)
        } else {
            this.location = value
            done()
        }
    }
}
