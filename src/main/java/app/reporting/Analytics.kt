/*
 * Keeps one AnalyticsService in the companion and forwards events and user properties to it.
 * Before install is called, every method returns without doing anything. The event overloads
 * convert their maps to Map<String?, String?> and all end in trackEvent.
 */
package app.reporting

abstract class Analytics
{
  companion object {
    /** The tracker itself, for callers that hold on to it. */
    @JvmField
    val forwarder: Companion = this

    private lateinit var service: AnalyticsService

    fun install(analyticsService: AnalyticsService) {
      service = analyticsService
    }

    @JvmStatic
    fun trackEvent(name: String, map: Map<String?, String?>?) {
      if (!::service.isInitialized) return
      service.trackEvent(name, map)
    }

    @JvmStatic
    fun sendEvent(name: String, map: Map<String?, String?>?) = trackEvent(name, map)

    /** Tracks the event with each parameter value as text. */
    @JvmStatic
    fun logEvent(name: String, map: Map<out String?, *>?) = trackEvent(name, map?.entries?.associate { it.key to it.value?.toString() })

    /**
     * Copies params into a HashMap so the non-null map fits trackEvent's nullable key and value
     * types.
     */
    @JvmStatic
    fun post(name: String, params: Map<String, String>) = trackEvent(name, HashMap<String?, String?>(params))

    @JvmStatic
    fun setUserProperty(key: String, value: String) {
      if (!::service.isInitialized) return
      service.setUserProperty(key, value)
    }
  }
}
