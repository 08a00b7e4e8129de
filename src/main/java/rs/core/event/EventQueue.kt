package rs.core.event

/**
 * A signal that carries no value: [dispatch] or [fire] calls every listener.
 */
class EventQueue : EventSignal<Any?>() {
    fun dispatch() = dispatch(null)

    fun fire() = dispatch(null)

    fun process() = dispatch(null)

    fun reset() = dispatch(null)

    fun addListener(listener: () -> Unit) = addCallback(listener)

    fun removeListener(listener: () -> Unit) = remove(listener)
}
