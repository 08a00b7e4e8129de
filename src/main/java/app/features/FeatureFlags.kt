package app.features

import androidx.core.app.NotificationManagerCompat
import geometry.ContextHolder

object FeatureFlags {
    fun isInspectorAvailable(): Boolean = true

    fun isTemperatureInStatusBar(): Boolean = true

    /** The user has turned the app's notifications off. */
    fun isNotificationHidden(): Boolean =
        !NotificationManagerCompat.from(ContextHolder.context).areNotificationsEnabled()
}
