package rs.core.event

/**
 * Holds a load state and dispatches each new one to its listeners.
 */
class LoadStateBox<T>(initial: T) : EventSignal<T>() {
    private var value: T = initial

    fun getValue(): T = value

    fun setValue(v: T) {
        value = v
        dispatch(v)
    }
}
