package app.reporting

/**
 * Where [Analytics] sends its events.
 */
interface AnalyticsService {
    val isInitialized: Boolean
    fun trackEvent(name: String, map: Map<String?, String?>?)
    fun setUserProperty(key: String, value: String)
}
