/*
 * The state is filled lazily. The first isConnected read calls start, which stores the system's
 * current reading and registers a default-network callback. After that, each callback posts
 * refresh to the main looper, and refresh dispatches connectionSignal only when the reading has
 * flipped.
 */
package app.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import geometry.ContextHolder

/**
 * Whether the device is online, from the system's connectivity service. The first read starts
 * watching the default network; each change of state is announced on the main thread through
 * [connectionSignal].
 */
object NetworkMonitor {
    @JvmField
    val connectionSignal = ConnectionSignal()
    private var manager: ConnectivityManager? = null
    private var connected = false

    val connectivityEvent: ConnectionSignal
        get() = connectionSignal

    val isConnected: Boolean
        get() {
            // start repeats this check under its lock, so two first reads register only one
            // callback.
            if (manager == null) start()
            return connected
        }

    fun isOnline(): Boolean = isConnected

    @Synchronized
    private fun start() {
        if (manager != null) return
        val cm = ContextHolder.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Until a callback arrives, this first reading is what isConnected returns.
        connected = readState(cm)
        manager = cm
        val handler = Handler(Looper.getMainLooper())
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Callbacks arrive off the main thread; posting moves refresh, and with it the
                // signal's dispatch, to the main thread.
                handler.post { refresh() }
            }

            override fun onLost(network: Network) {
                handler.post { refresh() }
            }
        })
    }

    @Suppress("DEPRECATION")
    private fun readState(cm: ConnectivityManager): Boolean = cm.activeNetworkInfo?.isConnected == true

    private fun refresh() {
        val value = readState(checkNotNull(manager))
        // A new default network while already online reads true again and dispatches nothing.
        if (value == connected) return
        connected = value
        connectionSignal.dispatch(null)
    }
}
