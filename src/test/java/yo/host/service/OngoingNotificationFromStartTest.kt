/*
 * Starts the host with the network marked validated and waits for the ongoing notification's text
 * to match the latest cached current temperature, rounded and followed by a degree sign. It then
 * puts into the cache a copy of that record whose temperature is -40 and waits for the
 * notification to show it.
 */
package yo.host.service

import org.junit.Rule
import yo.dev.StandInServerRule
import android.app.Notification
import android.app.NotificationManager
import app.forecast.TaskFactory
import cache.WeatherRecord
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import oc.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pk.DashboardController
import server.standin.StandInServer
import yo.dev.goOnline
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import kotlin.math.roundToInt

/** Once the host is up, the ongoing notification shows the home's current temperature and follows a new one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class OngoingNotificationFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    /**
     * Null while no notification with the dashboard's id is posted, or when it has no text.
     */
    private fun text(): String? {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        return shadowOf(manager).getNotification(DashboardController.NOTIFICATION_ID)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    @Test
    fun theNotificationShowsTheHomeTemperatureAndFollowsIt() {
        // Must come before the host load, so work waiting on a network constraint can run.
        goOnline(RuntimeEnvironment.getApplication())
        AppHost.loadHost(null)
        assertTrue(idleUntil { !text().isNullOrEmpty() })
        val record = TaskFactory.cache.findLatest("current")!!
        assertEquals("${record.weather.temperature.roundToInt()}°", text())

        // Builds a copy of the record in which only the weather object's temperature changes; the
        // map plus operator replaces the existing "temperature" key.
        val json = record.writeJson()
        val weather = json.getValue("weather").jsonObject
        val colder = JsonObject(weather + ("temperature" to JsonObject(mapOf("value" to JsonPrimitive(-40.0)))))
        TaskFactory.cache.put(WeatherRecord.fromJson(JsonObject(json + ("weather" to colder))))
        assertTrue(idleUntil { text() == "-40°" })
    }
}
