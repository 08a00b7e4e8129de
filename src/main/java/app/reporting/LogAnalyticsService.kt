package app.reporting

import rs.core.log

/**
 * Analytics kept on the device: events and user properties go to the app's log; no remote service
 * receives them.
 */
class LogAnalyticsService : AnalyticsService {
    private val userProperties = HashMap<String, String>()

    override val isInitialized: Boolean
        get() = true

    override fun trackEvent(name: String, map: Map<String?, String?>?) {
        log("Analytics", "event $name ${map ?: emptyMap<String?, String?>()}")
    }

    override fun setUserProperty(key: String, value: String) {
        userProperties[key] = value
        log("Analytics", "user property $key=$value")
    }
}
