package pk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.location.LocationController
import components.AppComponents
import geometry.ContextHolder
import rs.core.event.Event
import rs.core.event.EventListener
import yo.app.R
import kotlin.math.roundToInt

/**
 * Drives the ongoing notification: while running it follows the home location's current weather
 * and redraws the notification (location name and temperature) on every weather change.
 */
class DashboardController {
    val locationHolder = LocationHolder()

    var isRunning = false
        private set

    private val weatherListener = EventListener<Event> { update() }

    fun start() {
        check(!isRunning) { "Already running" }
        isRunning = true
        val location = locationHolder.locationController
        location.selectLocation(HOME) { update() }
        location.loader.currentWeatherService.weatherChanged.addListener(weatherListener)
        update()
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        locationHolder.locationController.loader.currentWeatherService.weatherChanged.removeListener(weatherListener)
        NotificationManagerCompat.from(ContextHolder.context).cancel(NOTIFICATION_ID)
    }

    /** Redraws the notification; nothing while stopped or while notifications are off. */
    fun update() {
        if (!isRunning) return
        val context = ContextHolder.context
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        manager.notify(NOTIFICATION_ID, createNotification(context))
    }

    /** The notification as it stands: the location's name and its current temperature, once known. */
    fun createNotification(context: Context): Notification {
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Weather", NotificationManager.IMPORTANCE_LOW))
        }
        val location = locationHolder.locationController
        val temperature = location.loader.currentWeatherService.weather.temperature
        val text = if (temperature.isNaN()) "" else "${temperature.roundToInt()}°"
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_settings_grey600_24dp)
            .setContentTitle(location.getMainInfo()?.getName() ?: "")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /** The location the notification follows, made on first use. */
    class LocationHolder {
        val locationController: LocationController by lazy { LocationController(AppComponents.locationManager, "dashboard") }
    }

    companion object {
        const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "ongoing"
        private const val HOME = "#home"
    }
}
