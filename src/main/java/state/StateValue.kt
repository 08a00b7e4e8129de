package state

import rs.core.event.EventSignal

/**
 * A view state that two sides keep in step (a panel and the window's saved settings): setValue
 * copies another state in, and [changes] tells of each copy that changed it.
 */
class StateValue {
    val changes = EventSignal<StateValue>()
    var value: Any? = null
        private set

    fun setValue(other: StateValue) {
        if (other.value == value) return
        value = other.value
        changes.dispatch(this)
    }
}
