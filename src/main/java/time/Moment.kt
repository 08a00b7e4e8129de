package time

import geometry.Platform
import rs.core.event.EventSignal

/**
 * A point of time shown by a view: the time, the zone offset in hours it is seen in, and whether
 * it follows the present ("live"). onChange fires when it changes.
 */
class Moment {
    @JvmField
    val onChange = EventSignal<Moment>()

    private var timeMs = 0L
    private var timeZone = 0f
    private var live = true

    fun getTimeMs(): Long = timeMs

    fun getTimeZone(): Float = timeZone

    fun isLive(): Boolean = live

    /** Shows the given time, no longer following the present, and tells the listeners. */
    fun setTimeMs(ms: Long) {
        timeMs = ms
        live = false
        onChange.dispatch(this)
    }

    /** Follows the present again, from the time now, and tells the listeners. */
    fun setLive() {
        timeMs = Platform.currentTimeMs()
        live = true
        onChange.dispatch(this)
    }

    /** Takes the state of the other moment, and tells the listeners. */
    fun assign(other: Moment) {
        timeMs = other.timeMs
        timeZone = other.timeZone
        live = other.live
        onChange.dispatch(this)
    }
}
