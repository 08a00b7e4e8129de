/*
 * Declares what a crash reporter must accept: log lines, exceptions, custom keys of several basic
 * types, and sending reports still held.
 */
package app.reporting

/**
 * Where [Crashlytics] sends its reports.
 */
interface CrashlyticsService {
    fun log(s: String)
    fun recordException(e: Throwable)
    fun sendUnsentReports()
    fun setBoolKey(key: String, value: Boolean)
    fun setFloatKey(key: String, value: Float)
    fun setIntKey(key: String, value: Int)
    fun setLongKey(key: String, value: Long)
    fun setStringKey(key: String, value: String?)
}
