package rs.core.event

/**
 * A value that dispatches itself to its listeners whenever it changes.
 */
class ValueEvent<T>(initial: T) : EventSignal<T>() {
    var value: T = initial
        set(v) {
            if (field == v) return
            field = v
            dispatch(v)
        }
}
