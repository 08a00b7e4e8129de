package rs.core.event

/**
 * A listener for signals that carry no value.
 */
interface EventSignal2 : EventListener<Any?> {
    fun onEvent()

    override fun onEvent(value: Any?) = onEvent()
}
