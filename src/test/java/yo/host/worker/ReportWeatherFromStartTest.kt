/*
 * Opens the main activity and makes its active network internet-capable and validated. It then
 * picks the first row of the weather report dialog and polls the rule's server until the server
 * holds a report for the resolved home id. The stored report must equal the first key of
 * WeatherConditions' condition labels, which ties the dialog's first row to that key.
 */
package yo.host.worker

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.forecast.WeatherConditions
import org.junit.Assert.assertEquals
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import yo.activity.MainActivity
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.time.Duration

/** The weather the user picks in the report dialog reaches the weather server, which keeps it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class ReportWeatherFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun thePickedWeatherIsSentToTheServerWhichKeepsIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The device is online: its network is validated, which the work waits for.
        val connectivity = main.getSystemService(ConnectivityManager::class.java)
        // Setting the capabilities on the shadow alone does not reach listeners that are already
        // registered. Each registered network callback is therefore also told of the change.
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }

        main.mainFragment()!!.showWeatherReportDialog()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Row 0 is clicked with the adapter's own view for that position. The final assertion
        // expects the first condition key to be the one that was sent.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)

        // Reports are kept under a real location id, so the "#home" alias is resolved before
        // querying the server.
        val homeId = YoModel.locationManager.resolveId("#home")!!
        // Polls for at most 15 seconds of wall time. Each round advances the main looper's clock
        // by 200 ms so that delayed work can come due, and the short sleep lets other threads make
        // progress.
        val end = System.currentTimeMillis() + 15000
        while (standIn.server.reportOf(homeId) == null && System.currentTimeMillis() < end) {
            // The work waits a second before it runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
        // If the deadline passed, reportOf is still null, so a timeout fails here as a mismatch.
        assertEquals(WeatherConditions.getConditionLabels().keys.first(), standIn.server.reportOf(homeId))
    }
}
