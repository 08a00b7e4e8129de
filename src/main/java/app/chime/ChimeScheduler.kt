/*
 * Sounds hour, half-hour and quarter-hour chimes from the app clock. A 1000 ms RsTimer polls the
 * clock only while the clock is live and chiming is enabled. Each tick compares the current minute
 * count with the one seen before and chimes only when it has advanced by exactly one. Hour strikes
 * go to an HourlyChime, which counts them off on the engine ticker exposed as model, while half
 * and quarter chimes are single sounds through the shared sound pool. dispose cancels the chime
 * and detaches the timer and clock listeners.
 */
package app.chime

import audio.SoundManager
import audio.SoundPool2
import audio.SoundPoolFactory
import rs.core.event.EventListener
import time.Clock
import timer.RsTimer
import time.Ticker
import app.time.TimeUtils
import yo.lib.mp.gl.landscape.context.AppContext

/**
 * Plays chimes on the hour, the half hour and the quarter hours.
 */
class ChimeScheduler(soundManager: SoundManager, context: AppContext) {
    private var enabled = false
    val model: Ticker
    private val clock: Clock
    private val soundPlayer: SoundPool2
    private var volume = 1f

    /**
     * Holds the minute count from the last check, not an hour; -1 means no minute has been
     * recorded yet.
     */
    private var lastHour = -1L

    private var activeChime: HourlyChime? = null
    private val tickTimer = RsTimer(1000)

    private val clockListener = object : EventListener<Clock> {
        override fun onEvent(value: Clock) {
            updateTimer()
        }
    }

    init {
        model = context.engine.ticker
        clock = context.clock
        soundPlayer = SoundPoolFactory.create(soundManager)

        clock.onChange.add(clockListener)
        updateTimer()
    }

    fun dispose() {
        activeChime?.cancel()
        activeChime = null
        soundPlayer.dispose()
        if (tickTimer.isRunning()) {
            tickTimer.onTick.remove(tickListener)
            tickTimer.setRunning(false)
        }
        clock.onChange.remove(clockListener)
    }

    fun playCuckoo() {
        playSound("cuckoo_chime", 1f)
    }

    fun playHourChime(hour: Int) {
        activeChime?.cancel()
        activeChime = HourlyChime(this).apply {
            // Maps hours 0–23 to 1–12 strikes: 13 gives 1, while 0 and 12 give 12.
            maxChimes = hour % 12
            if (maxChimes == 0) maxChimes = 12

            melodyName = null
            if (hour == 12 || hour == 20) {
                melodyName = "chimes_melody"
                melodyDelay = 2000f
            }

            start()
            setPlay(enabled)
        }
    }

    fun setEnabled(b: Boolean) {
        if (enabled == b) return
        enabled = b

        updateTimer()

        soundPlayer.setPaused(!b)

        activeChime?.setPlay(enabled)
    }

    fun setVolume(v: Float) {
        volume = v
    }

    private val tickListener = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            checkHour()
        }
    }

    private fun playHalfHour() {
        playSound("chimes_half_hour")
    }

    private fun playQuarterHour() {
        playSound("chimes_quarter_hour")
    }

    private fun checkHour() {
        val minutes = TimeUtils.toMinutes(clock.getTime())
        val lastHour = lastHour
        if (lastHour != minutes) {
            if (lastHour != -1L) {
                // A jump of more than one minute, such as after the clock is set, or a step
                // backwards only records the new value and plays nothing.
                if (minutes - lastHour == 1L) {
                    val min = (minutes % 60).toInt()
                    // Example: minutes 780 gives min 0 and hour 13, so playHourChime(13) strikes
                    // once; 1470 gives min 30 and hour 0, so the half-hour chime plays.
                    val hour = ((minutes / 60f) % 24).toInt()
                    if (min % 60 == 0) {
                        playHourChime(hour)
                    } else if (min == 30) {
                        playHalfHour()
                    } else if (min == 15 || min == 45) {
                        playQuarterHour()
                    }
                }
            }
            this.lastHour = minutes
        }
    }

    fun playSound(name: String, level : Float = 1f) {
        val v = level * 1f * volume
        soundPlayer.play("core/$name", v, 0f, 0)
    }

    private fun updateTimer() {
        val timeToggle = clock.isLive() && enabled
        if (tickTimer.isRunning() == timeToggle) return
        tickTimer.setRunning(timeToggle)
        if (timeToggle) {
            tickTimer.onTick.add(tickListener)
            // After a stop, the stored minute is stale, so this first check usually just records
            // the current minute instead of chiming.
            checkHour()
        } else {
            tickTimer.onTick.remove(tickListener)
        }
    }
}
