package xc

import components.AppComponents

/** The notification settings: available where the app shows the status bar temperature. */
object NotificationOptions {
    fun isAvailable(): Boolean = cc.AppComponents.supportsStatusBarTemperature()

    /** The ongoing temperature notification, on unless the user turned it off. */
    val temperature = Option("notification_temperature")

    class Option(private val key: String) {
        var isEnabled: Boolean
            get() = AppComponents.preferences().getBoolean(key, true)
            set(value) = AppComponents.preferences().putBoolean(key, value)
    }
}
