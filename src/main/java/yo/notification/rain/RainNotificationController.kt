/*
 * Watches the home location's forecast and posts one rain notification per rainy interval. start
 * selects the location once and registers check for every weather change; check can also be called
 * from outside. Duplicates are held back by remembering the location id and start of the last
 * interval notified. All notifications share one id, so a new one replaces the old.
 */
package yo.notification.rain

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

/**
 * Warns of rain at the home location: after each forecast change it looks at the next
 * [LOOK_AHEAD_MS] and notifies once for the first rainy interval found there.
 */
class RainNotificationController(private val context: Context) {
    private val location: LocationController by lazy { LocationController(AppComponents.locationManager, "rain") }
    /** The location and the start of the interval notified last. */
    private var notified: Pair<String?, Long>? = null
    /**
     * Guards start so the location is selected and the listener added only once.
     */
    private var started = false

    private val forecastListener = EventListener<Event> { check() }

    fun start() {
        if (started) return
        started = true
        location.selectLocation("#home") { check() }
        location.loader.forecast.weatherChanged.addListener(forecastListener)
    }

    /** Notifies for the first rainy interval ahead that was not notified yet. */
    fun check() {
        val now = TimeUtils.now()
        // Overlap test: with now at 12:00, an interval starting 13:30 counts because it starts
        // before 14:00, while one ending at 12:00 does not.
        val rain = location.loader.forecast.forecast.intervals.firstOrNull {
            it.finish > now && it.start < now + LOOK_AHEAD_MS && it.weather.precipitation == "rain"
        } ?: return
        val manager = NotificationManagerCompat.from(context)
        // Returns before recording the key, so the interval is still notified once notifications
        // are allowed.
        if (!manager.areNotificationsEnabled()) return
        // A change of home location gives a new key, so the same interval start can notify again.
        val key = location.getMainInfo()?.getId() to rain.start
        if (key == notified) return
        notified = key
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26; creating one with an existing id is allowed, so
            // this runs on every notification.
            val system = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            system.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Rain", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // An interval already under way reads as current rain.
        val text = if (rain.start <= now) "Rain now" else "Rain at " + TimeUtils.formatClock(rain.start)
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.t0)
                .setContentTitle(location.getMainInfo()?.getName() ?: "")
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, Intent(context, ActivityRegistry.mainActivityClass!!), PendingIntent.FLAG_IMMUTABLE))
                .build()
        )
    }

    companion object {
        private const val NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "rain"
        private const val LOOK_AHEAD_MS = 2 * 3600 * 1000L
    }
}
