package rs.core.event

/**
 * A value whose changes are reported to its observers.
 */
class EventValue<T>(initial: T) {
    private val signal = EventSignal<T>()

    var value: T = initial
        set(v) {
            if (field == v) return
            field = v
            signal.dispatch(v)
        }

    /** [observer] gets each new value. */
    fun observe(observer: (T) -> Unit) = signal.add(EventListener<T> { observer(it) })

    val currentValue: T
        get() = value

    /** [observer] gets the next new value only. */
    fun observeOnce(observer: (T) -> Unit) = signal.once(observer)

    /** [listener] gets each new value. */
    fun onChange(listener: EventListener<T>) = signal.add(listener)
}
