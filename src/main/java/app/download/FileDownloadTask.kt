/*
 * Downloads a URL into a file inside a destination directory, reporting percent progress while it
 * writes. doStart and doRetry create a main-thread coroutine scope and call startDownload, which
 * checks InternetLock and then launches one coroutine. That coroutine prepares a ".download" temp
 * file on the IO dispatcher, sends a no-cache request, streams the body into the temp file, and
 * renames it to the final name before calling done(). Exceptions thrown in the coroutine reach
 * DownloadErrorHandler, which turns them into an RsError for errorFinish. doFinish and doRetry
 * cancel the current scope, and the scope, job and request fields are shared by these steps.
 */
package app.download

import android.net.Uri
import app.localization.Localizer
import app.reporting.Analytics
import geometry.DebugFlags
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.buffer
import okio.sink
import rs.core.RsError
import rs.core.file.FileHandle
import rs.core.log
import rs.core.task.TaskEvent
import java.io.File
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Downloads URL into a file in the destination directory, reporting progress while writing.
 */
class FileDownloadTask(
    url: String,
    destinationPath: String
) : FileTaskBase(url, destinationPath) {

    /**
     * The handle's path is used as the destination directory, not as the target file.
     */
    constructor(url: String, destination: FileHandle) : this(url, destination.path)

    /**
     * Set by doStart and doRetry and cleared by cancelScope, so null means no download coroutine
     * is running.
     */
    private var scope: CoroutineScope? = null

    private var job: Job? = null
    private var request: Request? = null

    override fun doStart() {
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(isManual())
    }

    /**
     * Cancelling the scope here stops a download still in progress once the task finishes.
     */
    override fun doFinish(e: TaskEvent) {
        cancelScope()
    }

    /**
     * The old scope is cancelled and a new one created, because a cancelled scope cannot launch
     * another coroutine. The retry uses the given manual flag instead of isManual().
     */
    override fun doRetry(manual: Boolean) {
        error = null
        cancelScope()
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    /**
     * Does nothing when the scope is already null, so repeated finish or retry calls are harmless.
     */
    private fun cancelScope() {
        scope?.let { scope ->
            scope.cancel()
            job = null
            this.scope = null
        }
    }

    private fun startDownload(manual: Boolean) {
        // Check if internet is locked
        if (InternetLock.isLocked()) {
            // This check runs before any coroutine starts, so errorFinish is called synchronously
            // from doStart or doRetry.
            val error = RsError("internetAccessLocked", Localizer.localize("Update error"))
            error.addDetails("InternetLock activated")
            errorFinish(error)
            return
        }

        // Passing this handler to launch routes exceptions from the coroutine body, including
        // those from the withContext blocks, to handleException.
        val handler = DownloadErrorHandler(CoroutineExceptionHandler.Key, this)

        job = scope?.launch(handler) {

            val destDir = File(destinationPath)

            // Extract filename from URL
            val (destinationFile, tempFile) = withContext(Dispatchers.IO) {
                destDir.mkdirs()

                // For a URL path "/a/pack.zip" this gives "pack.zip" and a temp file
                // "pack.zip.download". A URL with no path segment throws IllegalStateException,
                // which the handler reports.
                val filename = Uri.parse(url).lastPathSegment
                    ?: error("Required value was null.")

                val file = File(destDir, filename)
                val temp = File(destDir, "${file.name}.download")
                // Removes a leftover temp file from an earlier attempt before the new write
                // starts.
                if (temp.exists()) temp.delete()

                file to temp
            }

            val logParameters = hashMapOf("name" to destinationFile.name)
            Analytics.trackEvent("download_file", logParameters)
            log(TAG, "download_file, path=${destinationFile.path}")

            RequestLog.trace(url, constructionStack, name, manual)

            val request = Request.Builder()
                .url(url)
                .addHeader("Cache-Control", "no-cache").apply {
                    // The header marks a request that the user started.
                    if (manual) addHeader("manual", "true")
                }.build().also {
                    this@FileDownloadTask.request = it
                }


            withContext(Dispatchers.IO) {
                log(TAG, "performing request $url")
                val response = HttpClientProvider.get().newCall(request).execute()

                log(TAG, "performing response=$response $url")

                // A non-2xx response is closed and turned into an IOException, which the handler
                // reports as "loadError" or "noConnection".
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Error response code ${response.code}")
                }

                // Write response to file with progress callback
                response.body?.let { responseBody ->
                    val body = responseBody
                    val contentLength = body.contentLength()
                    val sourceStream = body.source()
                    val outFile = tempFile

                    val sink = outFile.sink().buffer()
                    try {
                    val sinkBuffer = sink.buffer
                    var totalBytesRead: Long = 0
                    // Reads up to DEFAULT_BUFFER_SIZE bytes straight into the sink's buffer, and
                    // -1 marks the end of the stream.
                    var bytesRead = sourceStream.read(sinkBuffer, DEFAULT_BUFFER_SIZE.toLong())

                    while (bytesRead != -1L) {
                        // Writes completed segments to disk so the buffer does not hold the whole
                        // body. The remainder is written by flush after the loop.
                        sink.emitCompleteSegments()

                        totalBytesRead += bytesRead
                        // For example, 4096 bytes read out of 10000 gives 100*4096/10000 = 40.
                        val progress = (100 * totalBytesRead / contentLength).toInt().coerceAtMost(100)

                        // The progress callback runs on the main thread, and the IO loop waits for
                        // it before the next read.
                        withContext(Dispatchers.Main) {
                            if (DebugFlags.isDebug) {
                                log(TAG, "downloadProgress: $progress of 100 for $url")
                            }
                            progress(progress, 100)
                        }
                        bytesRead = sourceStream.read(sinkBuffer, DEFAULT_BUFFER_SIZE.toLong())
                    }
                    sink.flush()
                    } finally {
                        sink.close()
                        sourceStream.close()
                    }
                }
            }

            log(TAG, "onDownloadComplete(), uri=$url")

            // A task cancelled during the transfer stops here, leaving the temp file unrenamed.
            if (isCancelled) return@launch

            // Rename temp file to final name
            val renameSuccess = tempFile.renameTo(destinationFile)
            resultFile = FileHandle(destinationFile.absolutePath)

            if (renameSuccess) {
                reportSuccess()
            } else {
                log(TAG, "downloadFile: ERROR renaming ${tempFile.absolutePath} to ${destinationFile.absolutePath}")
                errorFinish(
                    RsError("error", Localizer.localize("Error"), "Error saving download file")
                )
            }
        }
    }

    /**
     * Requires resultFile to be set, because checkNotNull throws if it is still null.
     */
    private fun reportSuccess() {
        val resultFile = checkNotNull(resultFile)
        log(TAG, "Download success, file path=${resultFile.path}, exists=${resultFile.exists()}")

        done()
    }

    companion object {
        private const val TAG = "HttpDownload"
    }

    /**
     * Coroutine exception handler that converts failures to RsError
     * and passes them to the enclosing task's errorFinish() method.
     */
    private class DownloadErrorHandler(key: CoroutineExceptionHandler.Key, private val task: FileDownloadTask) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        /**
         * Uses "noConnection" with the "No connection" message when Connectivity reports no
         * connection, and "loadError" with "Network error" otherwise. The task URL is added as a
         * detail.
         */
        override fun handleException(context: CoroutineContext, e: Throwable) {
            log(TAG, "onDownloadError(), error=$e, uri=${task.url}")
            var message = Localizer.localize("Network error")
            val errorCode: String

            if (!Connectivity.isConnected()) {
                message = Localizer.localize("No connection")
                errorCode = "noConnection"
            } else {
                errorCode = "loadError"
            }

            val error = RsError(errorCode, task.error, message)
            error.addDetails("url=${task.url}")
            task.errorFinish(error)
        }
    }
}
