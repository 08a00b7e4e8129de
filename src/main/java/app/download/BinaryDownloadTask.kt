package app.download

import okhttp3.Response

/**
 * Binary task that downloads URL as a byte array through ResponseHandlerTask.
 */
class BinaryDownloadTask(url: String) : BinaryTaskBase(url) {

    override fun doInit() {
        add(
            ResponseBytesTask(this, url).apply {
                // These values are copied once, at init, so later changes on the outer task don't
                // reach the child.
                requestHeaders = this@BinaryDownloadTask.requestHeaders
                success = this@BinaryDownloadTask.success
                cacheKey = this@BinaryDownloadTask.cacheKey
                responseHandler = this@BinaryDownloadTask.responseHandler
            }
        )
    }

    /**
     * Download response as byte array and set on [host].
     */
    class ResponseBytesTask(
        private val host: BinaryTaskBase,
        url: String
    ) : ResponseHandlerTask(url) {

        override fun onResponse(response: Response) {
            // The child's own fields are copied onto the host so callers read results from the
            // outer task.
            host.mimeType = mimeType
            host.responseHeaders = responseHeaders
            host.responseBytes = response.body?.byteStream()?.readBytes()
            // The handler runs only when a body was read, so an empty response never reaches it.
            host.responseBytes?.let { bytes -> responseHandler?.process(bytes) }
        }
    }
}
