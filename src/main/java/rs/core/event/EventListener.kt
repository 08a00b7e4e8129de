package rs.core.event

/**
 * Receives the values a signal dispatches.
 */
fun interface EventListener<T> {
    fun onEvent(value: T)

    companion object {
        @JvmStatic
        fun <T> create(block: (T) -> Unit): EventListener<T> = EventListener(block)
    }
}
