/*
 * Watches the home location's forecast and posts a notification when the temperature 24 hours
 * ahead differs from now by 10 degrees or more. start subscribes only once, and check runs when
 * the location is selected and on each weather change. check remembers the location and later
 * interval it last notified, so repeated checks for the same leap stay silent.
 */
package notification.temperatureleap

import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.location.LocationController
import app.time.TimeUtils
import components.AppComponents
import rb.ActivityRegistry
import rs.core.event.Event
import rs.core.event.EventListener
import yo.app.R
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Warns of a sharp temperature change at the home location: after each forecast change it
 * compares the temperature now with the one [LOOK_AHEAD_MS] later and notifies once per change
 * of at least [LEAP] degrees.
 */
class TemperatureLeapNotificationController(private val context: Context) {
    /**
     * Lazy, so the location controller is made only when start or check first uses it.
     */
    private val location: LocationController by lazy { LocationController(AppComponents.locationManager, "temperature_leap") }
    /** The location and the start of the later interval notified last. */
    private var notified: Pair<String?, Long>? = null
    private var started = false

    private val forecastListener = EventListener<Event> { check() }

    fun start() {
        if (started) return
        started = true
        location.selectLocation("#home") { check() }
        location.loader.forecast.weatherChanged.addListener(forecastListener)
    }

    fun check() {
        val now = TimeUtils.now()
        val forecast = location.loader.forecast.forecast
        val current = forecast.findInterval(now) ?: return
        val later = forecast.findInterval(now + LOOK_AHEAD_MS) ?: return
        val from = current.weather.temperature
        val to = later.weather.temperature
        // NaN marks a missing temperature; 12° now and 1° later differ by 11 and notify, while 12°
        // and 3° differ by 9 and don't.
        if (from.isNaN() || to.isNaN() || abs(to - from) < LEAP) return
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        // The key is recorded before posting, so a failure later in this method still stops a
        // repeat for the same location and interval.
        val key = location.getMainInfo()?.getId() to later.start
        if (key == notified) return
        notified = key
        // Notification channels exist from API 26 on, and creating a channel that already exists
        // is allowed, so it is done on every post.
        if (Build.VERSION.SDK_INT >= 26) {
            val system = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            system.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Temperature", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // A fixed id means a new leap replaces the earlier notification instead of adding a second
        // one.
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.t0)
                .setContentTitle(location.getMainInfo()?.getName() ?: "")
                .setContentText("${from.roundToInt()}° → ${to.roundToInt()}°")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, Intent(context, ActivityRegistry.mainActivityClass!!), PendingIntent.FLAG_IMMUTABLE))
                .build()
        )
    }

    companion object {
        private const val NOTIFICATION_ID = 3
        private const val CHANNEL_ID = "temperature_leap"
        private const val LOOK_AHEAD_MS = 24 * 3600 * 1000L
        private const val LEAP = 10f
    }
}
