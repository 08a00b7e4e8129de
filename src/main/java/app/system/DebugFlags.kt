/*
 * Wraps Android notification checks and settings screens: whether the app or one channel may post
 * notifications, opening the app's or a channel's notification settings, an external-storage
 * install check, and a null assertion.
 */
package app.system

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/** Notification settings of the app, and checks on its installation. */
object DebugFlags {
    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun isChannelEnabled(context: Context, channelId: String): Boolean {
        // Channels exist only from API 26, so below it the app-wide switch decides.
        if (Build.VERSION.SDK_INT < 26) return areNotificationsEnabled(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel that has not been created counts as disabled.
        val channel = manager.getNotificationChannel(channelId) ?: return false
        // IMPORTANCE_NONE is how a channel the user has switched off reads.
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun openNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        context.startActivity(intent)
    }

    fun openChannelSettings(context: Context, channelId: String) {
        // This settings screen exists from API 26.
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        context.startActivity(intent)
    }

    /**
     * True when the FLAG_EXTERNAL_STORAGE bit is set in the app's flags.
     */
    fun isInstalledOnExternalStorage(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0

    fun assertNull(value: Any?, message: String) {
        // Throws IllegalStateException with the message when value is not null.
        check(value == null) { message }
    }
}
