package time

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

    /** The time shown: the present while live. */
    fun getTimeMs(): Long = if (live) app.time.TimeUtils.now() else timeMs

    fun getTimeZone(): Float = timeZone

    /** Shows the moment in the given zone (hours from UTC), and tells the listeners. */
    fun setTimeZone(value: Float) {
        timeZone = value
        onChange.dispatch(this)
    }

    fun isLive(): Boolean = live

    /** Shows the given time, no longer following the present, and tells the listeners. */
    fun setTimeMs(ms: Long) {
        timeMs = ms
        live = false
        onChange.dispatch(this)
    }

    /** Follows the present again, from the time now, and tells the listeners. */
    fun setLive() {
        timeMs = app.time.TimeUtils.now()
        live = true
        onChange.dispatch(this)
    }

    /** Stops following the present: the moment keeps the time it shows. */
    fun freeze() {
        setTimeMs(getTimeMs())
    }

    /** The start of the local day (in the moment's zone) that the moment shows, ms. */
    fun getDayStartMs(): Long {
        val zoneMs = (timeZone * 3600000).toLong()
        return Math.floorDiv(getTimeMs() + zoneMs, 86400000L) * 86400000L - zoneMs
    }

    /** Shows the given local hour of the day shown. */
    fun setLocalHour(hour: Float) {
        setTimeMs(getDayStartMs() + (hour * 3600000).toLong())
    }

    /** Tells the listeners the moment as it stands. */
    fun commit() {
        onChange.dispatch(this)
    }

    /** Takes the state of the other moment, and tells the listeners. */
    fun assign(other: Moment) {
        timeMs = other.timeMs
        timeZone = other.timeZone
        live = other.live
        onChange.dispatch(this)
    }

    /** Follows the present again. */
    fun setToNow() = setLive()

    /** Shows the given time (ms, UTC), no longer following the present. */
    fun setLocalTime(ms: Long) = setTimeMs(ms)

    fun invalidate() = commit()

    fun apply() = commit()
}
