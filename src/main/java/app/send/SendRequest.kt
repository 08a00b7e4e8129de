package app.send

import android.os.Handler
import android.os.Looper
import app.download.HttpClientProvider
import app.net.Domains
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import server.ServerConfig
import java.io.IOException

/**
 * Posts a user's weather report as form fields; the result, true for a 2xx answer, comes on the
 * main thread.
 */
class SendRequest {
    private var onResult: ((Boolean) -> Unit)? = null

    fun setOnResult(callback: (Boolean) -> Unit) {
        onResult = callback
    }

    fun send(params: Map<String, String>): Handle {
        val body = FormBody.Builder().apply { params.forEach { (name, value) -> add(name, value) } }.build()
        val url = Domains.scheme() + "api." + ServerConfig.getDomain() + "/report_weather"
        val call = HttpClientProvider.get().newCall(Request.Builder().url(url).post(body).build())
        val handler = Handler(Looper.getMainLooper())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!call.isCanceled()) handler.post { onResult?.invoke(false) }
            }

            override fun onResponse(call: Call, response: Response) {
                val success = response.use { it.isSuccessful }
                handler.post { onResult?.invoke(success) }
            }
        })
        return Handle(call)
    }

    /** A report on its way; cancel drops it, and no result follows. */
    class Handle(private val call: Call) {
        fun cancel() = call.cancel()
    }
}
