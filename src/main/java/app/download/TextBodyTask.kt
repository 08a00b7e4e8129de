/*
 * The outer task only adds a child PostTask. The child copies the host's request settings, sends
 * the text as its body, and writes the answer's mime type, headers and text back into the host.
 */
package app.download

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Posts [text] to [url] as [contentType]; the answer's text is kept in [encoding].
 */
class TextBodyTask(url: String, text: String) : TextBodyRequest(url, text) {
    override fun doInit() {
        add(PostTask(this))
    }

    private class PostTask(private val host: TextBodyTask) : ResponseHandlerTask(host.url) {
        init {
            copyRequest(host)
            // Setting requestBody makes ResponseHandlerTask send a POST; a contentType that is not
            // a valid media type makes toMediaType throw here.
            requestBody = host.text.toRequestBody(host.contentType.toMediaType())
        }

        override fun onResponse(response: Response) {
            host.mimeType = mimeType
            host.responseHeaders = responseHeaders
            host.encoding = response.body?.string()
        }
    }
}
