/*
 * Checks that a lost network, fed through the shadow ConnectivityManager's registered callbacks,
 * clears the connected state and reaches each of two listeners exactly once. After both listeners
 * are removed, a restored network brings the monitor back online with no further calls. The shared
 * counter `changes` is how both halves are measured.
 */
package app.download

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import download.DownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    private var changes = 0

    private fun onChange() {
        changes++
    }

    @Test
    fun aLostNetworkIsAnnouncedOnceToEachListenerUntilItLeaves() {
        // The monitor is a process-wide object: an earlier test's Application may have started it.
        NetworkMonitor::class.java.getDeclaredField("manager").apply { isAccessible = true }.set(NetworkMonitor, null)
        assertTrue(NetworkMonitor.isConnected)
        DownloadManager.getConnectionSignal().subscribe(::onChange)
        NetworkMonitor.connectionSignal.add(::onChange)
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Captured before the info is cleared, so the same Network object can be passed to onLost
        // and later to onAvailable.
        val network = cm.activeNetwork!!
        val info = cm.activeNetworkInfo
        // Cleared before the callbacks fire, so that any check of the active network made during
        // onLost already sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        // Runs the tasks queued on the main looper before the checks, so announcements handed to
        // the main thread are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Connectivity.isConnected())
        // One increment for each of the two registered listeners.
        assertEquals(2, changes)

        DownloadManager.getConnectionSignal().unsubscribe(::onChange)
        NetworkMonitor.connectivityEvent.removeListener(::onChange)
        shadowOf(cm).setActiveNetworkInfo(info)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(NetworkMonitor.isOnline())
        // Still 2: with both listeners removed, the reconnect must not reach onChange.
        assertEquals(2, changes)
    }
}
