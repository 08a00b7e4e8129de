package app.download

import rs.core.event.EventSignal

/**
 * While locked, the app makes no requests of its own: downloads end with an error and reports are
 * not sent. Each change is announced through [onChange].
 */
object InternetAccessLock {
    @JvmField
    val onChange = EventSignal<Any?>()

    var locked = false
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(null)
        }

    fun isLocked(): Boolean = locked
}
