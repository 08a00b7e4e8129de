package app.download

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object OkHttpClientFactory {
    /**
     * A builder with the app's timeouts. [retryOnConnectionFailure] lets OkHttp repeat a request
     * once a pooled connection turns out to be dead.
     */
    fun createBuilder(retryOnConnectionFailure: Boolean): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(retryOnConnectionFailure)
}
