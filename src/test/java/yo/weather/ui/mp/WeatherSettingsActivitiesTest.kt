/*
 * Opens the forecast and current-weather settings screens for one location and picks a row in
 * each. Each pick is confirmed with the dialog's positive button. Each test first loads the model
 * and checks that the location has no choice yet. The `info` object is fetched before the screen
 * opens and read again afterwards, so the assertions pass only if the screen writes its choice
 * into that same cached object.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import app.location.LocationInfoCache
import geometry.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class WeatherSettingsActivitiesTest {
    private val id = "gn:2775220"

    /**
     * Starts the model's load task if there is one and pumps the main looper until it finishes.
     * The wait is at most 3000 rounds with 10 ms sleeps. It never fails on its own: an unfinished
     * load shows up later as a failed `checkNotNull` or assertion. With no load task it returns at
     * once.
     */
    private fun loadModel() {
        Platform.init()
        YoModel.loadTask?.let { task ->
            task.isOptions = false
            if (!task.isStarted) task.start()
            for (i in 0 until 3000) {
                shadowOf(Looper.getMainLooper()).idle()
                if (task.isFinished) break
                Thread.sleep(10)
            }
        }
    }

    /**
     * The row click must open an AlertDialog, or the cast fails. The 1000×3000 layout binds enough
     * rows for position 4. The final idle lets the work posted by the positive button run before
     * the caller checks the result.
     */
    private fun clickRow(list: RecyclerView, position: Int) {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theForecastProviderIsChosenAfterAYesAndKeptInTheLocation() {
        loadModel()
        val info = checkNotNull(LocationInfoCache.findInfo(id))
        assertNull(info.getProviderId("forecast"))
        val intent = Intent(RuntimeEnvironment.getApplication(), ForecastWeatherSettingsActivity::class.java).putExtra("locationId", id)
        val activity = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The rows: the server's default (chosen now), then the providers.
        clickRow(activity.findViewById(R.id.recycler_view), 1)
        // The first provider after the default row stores `yrno` as the forecast provider.
        assertEquals("yrno", info.getProviderId("forecast"))
        // Confirming a choice also closes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theCurrentWeatherComesFromTheStationPickedAfterAYes() {
        loadModel()
        val info = checkNotNull(LocationInfoCache.findInfo(id))
        assertNull(info.getStationInfo())
        val intent = Intent(RuntimeEnvironment.getApplication(), CurrentWeatherSettingsActivity::class.java).putExtra("locationId", id)
        val activity = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The current choice, the providers (default, metar), the stations' header, then the station.
        clickRow(activity.findViewById(R.id.recycler_view), 4)
        // The picked station replaces the empty station info checked before the screen opened.
        assertEquals("LOWI", info.getStationInfo()?.id)
    }
}
