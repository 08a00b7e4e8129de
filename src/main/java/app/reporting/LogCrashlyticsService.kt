package app.reporting

import rs.core.log as logLine

/**
 * Crash reporting kept on the device: reports and keys go to the app's log; no remote service
 * receives them, so there is never anything left to send.
 */
class LogCrashlyticsService : CrashlyticsService {
    private val keys = HashMap<String, String?>()

    override fun log(s: String) = logLine("Crashlytics", s)

    override fun recordException(e: Throwable) {
        logLine("Crashlytics", "exception $e, keys=$keys")
    }

    override fun sendUnsentReports() {}

    override fun setBoolKey(key: String, value: Boolean) {
        keys[key] = value.toString()
    }

    override fun setFloatKey(key: String, value: Float) {
        keys[key] = value.toString()
    }

    override fun setIntKey(key: String, value: Int) {
        keys[key] = value.toString()
    }

    override fun setLongKey(key: String, value: Long) {
        keys[key] = value.toString()
    }

    override fun setStringKey(key: String, value: String?) {
        keys[key] = value
    }
}
