/*
 * Adds one child ResponseHandlerTask that copies the host's request settings; on a 2xx answer it
 * writes the mime type, headers and body text back into the host.
 */
package app.download

import okhttp3.Response

/**
 * Fetches [url] and keeps the answer's text in [payload].
 */
class PayloadTextTask(url: String) : PayloadDownloadTask(url) {
    override fun doInit() {
        add(TextTask(this))
    }

    private class TextTask(private val host: PayloadTextTask) : ResponseHandlerTask(host.url) {
        init {
            copyRequest(host)
        }

        override fun onResponse(response: Response) {
            host.mimeType = mimeType
            host.responseHeaders = responseHeaders
            host.payload = response.body?.string()
        }
    }
}
