package rs.core.event

/**
 * Holds a state and dispatches each new one to its listeners.
 */
class StateSignal<T>(initial: T) : EventSignal<T>() {
    var value: T = initial
        set(v) {
            field = v
            dispatch(v)
        }

    /** Adds [observer] and hands it the current state at once. */
    fun observeForever(observer: (T) -> Unit) {
        onChange(observer)
        observer(value)
    }

    fun removeObserver(observer: (T) -> Unit) = remove(observer)
}
