package rs.core

import java.io.PrintWriter
import java.io.StringWriter

/**
 * The program's log. Lines go to standard output (severe ones to standard error); with
 * [logToString] on, they are also kept in memory so that a report can include the recent log.
 */
object MpLogger {
    private const val LIMIT = 200
    private val lines = ArrayDeque<String>()

    @JvmField
    var logToString = false

    /** The whole kept log. */
    @JvmStatic
    val log: String
        get() = synchronized(lines) { lines.joinToString("\n") }

    /** The last lines of the kept log, at most [maxLines]. */
    @JvmStatic
    fun buildLimitedLog(maxLines: Int = 50): String = synchronized(lines) {
        lines.toList().takeLast(maxLines).joinToString("\n")
    }

    @JvmStatic
    fun log(level: String, message: String) {
        val line = "[$level] $message"
        if (level == "SEVERE") System.err.println(line) else println(line)
        if (!logToString) return
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > LIMIT) lines.removeFirst()
        }
    }
}

fun log(message: String?) = MpLogger.log("INFO", message.toString())

fun log(tag: String, message: String?) = MpLogger.log("INFO", "$tag: $message")

fun p(message: Any?) = MpLogger.log("DEBUG", message.toString())

fun p(tag: String, message: Any?) = MpLogger.log("DEBUG", "$tag: $message")

fun severe(message: String?) = MpLogger.log("SEVERE", message.toString())

fun severe(error: Throwable) = MpLogger.log("SEVERE", error.stackTraceToString())

fun logInfo(message: String?) = MpLogger.log("INFO", message.toString())

fun logInfo(tag: String, message: String?) = MpLogger.log("INFO", "$tag: $message")

fun info(message: String?) = MpLogger.log("INFO", message.toString())

fun info(tag: String, message: String?) = MpLogger.log("INFO", "$tag: $message")

fun logMessage(message: String?) = MpLogger.log("INFO", message.toString())

fun logMessage(tag: String, message: String?) = MpLogger.log("INFO", "$tag: $message")

fun logWithTag(tag: String, message: String?) = MpLogger.log("INFO", "$tag: $message")

fun logDebug(message: String?) = MpLogger.log("DEBUG", message.toString())

fun logDebug(tag: String, message: String?) = MpLogger.log("DEBUG", "$tag: $message")

fun d(tag: String, message: String?) = MpLogger.log("DEBUG", "$tag: $message")

/** Logs only when [enabled], e.g. a debug flag. */
fun debugLog(enabled: Boolean, message: String?) {
    if (enabled) MpLogger.log("DEBUG", message.toString())
}

/** The stack trace of [t] as text; without [t], the caller's current stack. */
fun formatStackTrace(t: Throwable = Exception("stack trace"), withCauses: Boolean = false): String {
    if (!withCauses) return t.stackTrace.joinToString("\n") { "    at $it" }
    val out = StringWriter()
    t.printStackTrace(PrintWriter(out))
    return out.toString()
}
