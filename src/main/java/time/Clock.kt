package time

import rs.core.event.EventSignal

/**
 * The time a landscape shows, read from its moment in ms of local time: the present while the
 * moment is live, else the time it was moved to. [onChange] fires when the moment changes.
 */
class Clock(private val moment: Moment, private val now: () -> Long) {
    @JvmField
    val onChange = EventSignal<Clock>()

    init {
        moment.onChange.add { _: Moment -> onChange.dispatch(this) }
    }

    /** How fast the clock runs against real time (1: real time), as a scene sets it. */
    var rate = 1.0
        private set

    fun setSpeed(value: Double) {
        rate = value
    }

    fun isLive(): Boolean = moment.isLive()

    fun getTime(): Long {
        if (!moment.isLive()) return moment.getTimeMs() + (moment.getTimeZone() * 3600000L).toLong()
        return now() + (moment.getTimeZone() * 3600000L).toLong()
    }
}
