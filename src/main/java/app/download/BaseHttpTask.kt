package app.download

import rs.core.task.CompositeTask

abstract class BaseHttpTask(
    val url: String,
) : CompositeTask() {

    // Public accessors for subclasses and composed tasks
    var requestHeaders: Map<String, String> = emptyMap()
    /**
     * Starts false, and BinaryDownloadTask copies it into its child when the child is built.
     */
    var success: Boolean = false
    var responseHeaders: Map<String, String>? = null
    var mimeType: String? = null
    var exception: Exception? = null
    var cacheKey: String? = null
    /** Set when the user asked for the request himself; the request then says so. */
    var manual = false
    var debugInfo: String? = null
    var ownerConstructionStack: Throwable? = null

    companion object
}
