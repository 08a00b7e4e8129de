package yo.notification

import android.app.Notification
import android.app.NotificationManager
import app.forecast.TaskFactory
import components.AppComponents
import kotlinx.serialization.json.JsonPrimitive
import oc.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.dev.goOnline
import yo.dev.idleUntil
import yo.activity.MainActivity
import yo.host.YoWindowApplication

/** The host's rain check notifies when the home's forecast has rain in the next two hours, and not when it is dry. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class RainNotificationFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun rainAheadIsNotifiedAndADryForecastIsNot() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)
        fun rain() = shadowOf(manager).getNotification(2)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        AppComponents.preferences().putBoolean("notification_alerts", true) // the home's weather works download its forecast
        goOnline(app)
        AppHost.loadHost(null)
        assertTrue(idleUntil { TaskFactory.cache.findLatest("forecast") != null })
        putForecast { _, it -> it + ("precipitation" to JsonPrimitive("no")) }
        idleUntil { false } // the host's rain check has shown a rain of the server's own forecast by now
        manager.cancelAll()
        putForecast { _, it -> it + ("precipitation" to JsonPrimitive("no")) }
        idleUntil { rain() != null }
        assertNull(rain())
        putForecast { _, it -> it + ("precipitation" to JsonPrimitive("rain")) }
        assertTrue(idleUntil { rain() == "Rain now" })
        // Tapping it opens the main screen
        val tap = shadowOf(shadowOf(manager).getNotification(2).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
    }
}
