package app.download

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rs.core.RsError
import rs.core.net.HttpError
import java.io.IOException

/**
 * Sends one request to [url] with [requestHeaders], as a POST of [requestBody] when that is set,
 * and hands a 2xx answer to [onResponse] on OkHttp's thread. Any other status finishes the task
 * with an HttpError, a failed connection or an answer that can't be read with "loadError".
 */
abstract class ResponseHandlerTask(url: String) : BaseHttpTask(url) {
    var responseHandler: BinaryTaskBase.ResponseHandler? = null
    var requestBody: RequestBody? = null
    private var call: Call? = null

    /** Reads the answer; an exception that it throws ends the task with an error. */
    @Throws(Exception::class)
    protected abstract fun onResponse(response: Response)

    /** Takes over the request settings of the task that this one works for. */
    protected fun copyRequest(host: BaseHttpTask) {
        requestHeaders = host.requestHeaders
        manual = host.manual
        debugInfo = host.debugInfo
        ownerConstructionStack = host.ownerConstructionStack ?: host.constructionStack
    }

    override fun doStart() {
        if (InternetAccessLock.isLocked()) {
            errorFinish(RsError("internetAccessLocked", "Internet access locked", "url=$url"))
            return
        }
        RequestLog.trace(url, ownerConstructionStack ?: constructionStack, debugInfo ?: name, manual)
        val builder = Request.Builder().url(url)
        if (manual) builder.addHeader("manual", "true")
        requestHeaders.forEach { (name, value) -> builder.addHeader(name, value) }
        requestBody?.let { builder.post(it) }
        val call = HttpClientProvider.get().newCall(builder.build())
        this.call = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = fail(RsError("loadError", e, e.message))

            override fun onResponse(call: Call, response: Response) = response.use { handle(it) }
        })
    }

    private fun handle(response: Response) {
        if (!response.isSuccessful) {
            fail(HttpError(response.code, response.message, url))
            return
        }
        mimeType = response.body?.contentType()?.toString()
        responseHeaders = response.headers.toMap()
        try {
            onResponse(response)
        } catch (e: Exception) {
            fail(e as? RsError ?: RsError("loadError", e, e.message))
            return
        }
        success = true
        threadController.post { if (isRunning) done() }
    }

    private fun fail(error: RsError) {
        exception = error
        threadController.post { if (isRunning) errorFinish(error) }
    }

    override fun doCancel() {
        super.doCancel()
        call?.cancel()
    }
}
