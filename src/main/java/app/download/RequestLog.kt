package app.download

import geometry.DebugFlags
import rs.core.formatStackTrace
import rs.core.log

/**
 * Logs each request that a task sends; in debug, with the stack that created the task.
 */
object RequestLog {
    fun trace(url: String, constructionStack: Throwable, taskName: String?, manual: Boolean) {
        log("RequestLog", "url=$url, task=$taskName, manual=$manual")
        if (DebugFlags.isDebug) log("RequestLog", formatStackTrace(constructionStack))
    }
}
