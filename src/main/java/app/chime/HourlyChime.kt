/*
 * Strikes the hour one chime at a time on the host's engine ticker, optionally after a melody.
 * doStart plays the melody or the first strike and subscribes to model.onTick. Each tick subtracts
 * model.delta from whichever countdown is active. Once the count passes maxChimes, finish runs and
 * doFinish removes the subscription.
 */
package app.chime

import rs.core.event.EventListener
import script.Script

/**
 * Plays an optional melody followed by one chime per hour, spaced by [periodMs].
 */
internal class HourlyChime(private val host: ChimeScheduler) : Script() {
    val periodMs = 3000f
    var maxChimes = 1
    var melodyName: String? = null
    var melodyDelay = 0f

    private var delayMs = 0f
    private var remainingMs = 0f

    private var chimeCount = 0

    private val listener = object : EventListener<Long> {
        override fun onEvent(value: Long) {
            onTick(value)
        }
    }

    override fun doFinish() {
        host.model.onTick.remove(listener)
    }

    override fun doStart() {
        val name = melodyName
        if (name != null) {
            remainingMs = melodyDelay
            host.playSound(name)
        } else {
            delayMs = periodMs
            chimeCount++
            host.playSound("chimes_1_hour")
        }
        host.model.onTick.add(listener)
    }

    private fun onTick(dt: Long) {
        val millis = host.model.delta
        // The melody runs first, then the chimes follow one period apart
        if (remainingMs == 0f) {
            if (delayMs == 0f) {
                return
            }
            delayMs -= millis
            if (delayMs > 0) {
                return
            }
            // Without a melody and with maxChimes 2, strikes come at 0 and 3000 ms and finish runs
            // at 6000; with a melody, the first strike comes melodyDelay plus periodMs after
            // start.
            chimeCount++
            delayMs = periodMs
            if (chimeCount > maxChimes) {
                delayMs = 0f
                finish()
                return
            }
            host.playSound("chimes_1_hour")
        } else {
            remainingMs -= millis
            if (remainingMs > 0) {
                return
            }
            remainingMs = 0f
            delayMs = periodMs
        }
    }
}
