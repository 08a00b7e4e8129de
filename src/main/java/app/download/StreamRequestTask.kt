package app.download

import okhttp3.Response
import java.io.ByteArrayInputStream

/**
 * Fetches [url]; the whole answer is read, so [stream] holds no connection open.
 */
class StreamRequestTask(url: String) : StreamTask(url) {
    override fun doInit() {
        add(ReadTask(this))
    }

    private class ReadTask(private val host: StreamRequestTask) : ResponseHandlerTask(host.url) {
        init {
            copyRequest(host)
        }

        override fun onResponse(response: Response) {
            host.mimeType = mimeType
            host.responseHeaders = responseHeaders
            host.stream = response.body?.bytes()?.let { ByteArrayInputStream(it) }
        }
    }
}
