package rs.core.event

/**
 * A listener for signals that carry no value.
 */
abstract class EventSignal2 : EventListener<Any?> {
    abstract fun onEvent()

    override fun onEvent(value: Any?) = onEvent()
}
