/*
 * Forwards the online state and its change signal from NetworkMonitor.
 */
package app.download

import rs.core.event.EventSignal

object Connectivity {
    fun isConnected(): Boolean = NetworkMonitor.isConnected

    fun getOnChange(): EventSignal<Any?> = NetworkMonitor.connectionSignal
}
