package yo.notification

import android.app.Notification
import android.app.NotificationManager
import app.forecast.TaskFactory
import components.AppComponents
import oc.AppHost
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
import yo.host.YoWindowApplication

/** The app as built runs the temperature check in the host: a leap of 10° or more within a day is notified, and a flat forecast is not. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class TemperatureLeapNotificationFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun aLeapIsNotifiedAndAFlatForecastIsNot() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)
        fun leap() = shadowOf(manager).getNotification(3)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        AppComponents.preferences().putBoolean("notification_alerts", true) // the home's weather works download its forecast
        goOnline(app)
        AppHost.loadHost(null)
        assertTrue(idleUntil { TaskFactory.cache.findLatest("forecast") != null })
        putForecast { _, it -> it + ("temperature" to value(10.0)) }
        idleUntil { false } // a leap of the server's own forecast is shown by now
        manager.cancelAll()
        putForecast { _, it -> it + ("temperature" to value(12.0)) }
        idleUntil { leap() != null }
        assertNull(leap())
        putForecast { i, it -> it + ("temperature" to value(if (i < 4) 10.0 else 25.0)) }
        assertTrue(idleUntil { leap() == "10° → 25°" })
    }
}
