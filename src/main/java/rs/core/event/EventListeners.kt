/*
 * Both factories wrap the function in an EventListener that passes each value to it.
 */
package rs.core.event

/**
 * Makes listeners from functions.
 */
object EventListeners {
    @JvmStatic
    fun <T> create(block: (T) -> Unit): EventListener<T> = EventListener(block)

    @JvmStatic
    fun <T> of(block: (T) -> Unit): EventListener<T> = EventListener(block)
}
