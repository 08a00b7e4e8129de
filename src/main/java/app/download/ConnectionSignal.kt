package app.download

import rs.core.event.EventSignal

/**
 * The signal of a connectivity change. Besides the usual listeners it takes functions with no
 * argument under each name that its callers use, and removes them by the same function.
 */
class ConnectionSignal : EventSignal<Any?>() {
    fun addListener(listener: () -> Unit) = addCallback(listener)

    fun subscribe(listener: () -> Unit) = addCallback(listener)

    fun removeListener(listener: () -> Unit) = remove(listener)
}
