package download

import app.download.ConnectionSignal
import app.download.InternetAccessLock
import app.download.NetworkMonitor
import rs.core.event.EventSignal
import rs.core.file.FileTaskRegistry

object DownloadManager {
    /** Dispatched when the internet access lock changes. */
    val lockEvent: EventSignal<Any?>
        get() = InternetAccessLock.onChange

    fun getConnectionSignal(): ConnectionSignal = NetworkMonitor.connectionSignal

    fun isConnected(): Boolean = NetworkMonitor.isConnected

    /** True while a registered file task is running. */
    fun isBusy(): Boolean = FileTaskRegistry.instance.isBusy()
}
