package app.download

import rs.core.event.EventListener
import rs.core.event.EventSignal

/**
 * The signal of a connectivity change. Besides the usual listeners it takes functions with no
 * argument, and removes them by the same function.
 */
class ConnectionSignal : EventSignal<Any?>() {
    private data class Action(val action: () -> Unit) : EventListener<Any?> {
        override fun onEvent(value: Any?) = action()
    }

    fun add(listener: () -> Unit) = add(Action(listener))

    fun addListener(listener: () -> Unit) = addListener(Action(listener))

    fun subscribe(listener: () -> Unit) = subscribe(Action(listener))

    fun removeListener(listener: () -> Unit) = remove(Action(listener))

    fun unsubscribe(listener: () -> Unit) = remove(Action(listener))
}
