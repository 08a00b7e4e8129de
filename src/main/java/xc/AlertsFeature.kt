package xc

import components.AppComponents

/**
 * The weather alerts notification. While it is on, the home location's current weather (and its
 * forecast, where the alerts come from) is kept downloaded in the background. Off unless the user
 * turns it on.
 */
object AlertsFeature {
    val feature = Feature("notification_alerts")

    /** The forecast is downloaded in the background only for the alerts. */
    fun isForecastAllowed(): Boolean = feature.isEnabled()

    class Feature(private val key: String) {
        fun isEnabled(): Boolean = AppComponents.preferences().getBoolean(key, false)
    }
}
