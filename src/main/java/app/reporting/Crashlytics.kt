/*
 * Forwards exceptions and custom keys to an optional CrashlyticsService and echoes exceptions to
 * the severe log. Until install is called, the service is null and the safe calls skip it, but
 * local logging and key recording still run. Each key setter stores the key's text form in
 * customKeys through a task posted to the platform thread controller. recordException posts a task
 * that prints those keys, so customKeys is touched only inside posted tasks. The short-named
 * methods are aliases for recordException, logMessage or setStringKey.
 */
package app.reporting

import geometry.Platform
import rs.core.severe

abstract class Crashlytics
{
  companion object {
    private var crashlytics: CrashlyticsService? = null

    /** The reporter itself, for callers that hold on to it. */
    @JvmField
    val forwarder: Companion = this

    @JvmField
    val instance: Companion = this

    @JvmStatic
    fun report(e: Throwable) = recordException(e)

    @JvmStatic
    fun reportError(e: Throwable) = recordException(e)

    @JvmStatic
    fun record(e: Throwable) = recordException(e)

    @JvmStatic
    fun logException(e: Throwable) = recordException(e)

    @JvmStatic
    fun throwException(e: Throwable) = recordException(e)

    @JvmStatic
    fun logError(text: String) = logMessage(text)

    @JvmStatic
    fun log(key: String, value: String?) = setStringKey(key, value)

    @JvmStatic
    fun setString(key: String, value: String?) = setStringKey(key, value)

    @JvmStatic
    fun setKey(key: String, value: String?) = setStringKey(key, value)

    @JvmStatic
    fun setCustomKey(key: String, value: String?) = setStringKey(key, value)

    @JvmStatic
    fun setCustomValue(key: String, value: String?) = setStringKey(key, value)
    /**
     * Holds the latest text value for each key, and setting a key again overwrites it.
     */
    private val customKeys = HashMap<String, String?>()

    fun install(crashlytics: CrashlyticsService) {
      Crashlytics.crashlytics = crashlytics
    }

    @JvmStatic
    fun log(s: String) {
      // Goes only to the service, so nothing is logged when none is installed.
      crashlytics?.log(s)
    }

    /** Send an exception describing a problem to the crash reporting service. Can be used for non-fatal exceptions.  */
    @JvmStatic
    fun logMessage(text: String) {
      // Wraps the text in an IllegalStateException so it is reported like any other non-fatal
      // exception.
      recordException(IllegalStateException(text))
    }

    /** Send an exception describing a problem to the crash reporting service. Can be used for non-fatal exceptions.  */
    @JvmStatic
    fun recordException(e: Throwable) {
      crashlytics?.apply {
        recordException(e)
      }
      // The key dump runs inside a posted task, on the same controller the setters use, so it can
      // print after the exception line below.
      Platform.getThreadController().post {
        for ((key, value) in customKeys) severe("$key=$value")
      }
      // Logged even when no service is installed, as the message followed by the full stack trace.
      severe("[MpCrashlytics.Exception] ${e.message}\n${e.stackTraceToString()}")
    }

    fun sendUnsentReports() {
      Platform.getThreadController().post {
        // The null check runs when the task runs, so a service installed after this call but
        // before the task runs still receives the request.
        crashlytics?.sendUnsentReports()
      }
    }

    @JvmStatic
    fun setBoolKey(key: String, value: Boolean) {
      Platform.getThreadController().post {
        // The local copy is stored as text, e.g. true becomes "true", while the service below
        // receives the typed value.
        customKeys[key] = value.toString()
      }
      crashlytics?.setBoolKey(key, value)
    }

    fun setFloatKey(key: String, value: Float) {
      Platform.getThreadController().post {
        customKeys[key] = value.toString()
      }
      crashlytics?.setFloatKey(key, value)
    }

    @JvmStatic
    fun setIntKey(key: String, value: Int) {
      Platform.getThreadController().post {
        customKeys[key] = value.toString()
      }
      crashlytics?.setIntKey(key, value)
    }

    @JvmStatic
    fun setLongKey(key: String, value: Long) {
      Platform.getThreadController().post {
        customKeys[key] = value.toString()
      }
      crashlytics?.setLongKey(key, value)
    }

    @JvmStatic
    fun setStringKey(key: String, value: String?) {
      Platform.getThreadController().post {
        // A null value is stored as null and prints as "key=null" in the dump.
        customKeys[key] = value
      }
      crashlytics?.setStringKey(key, value)
    }
  }
}
