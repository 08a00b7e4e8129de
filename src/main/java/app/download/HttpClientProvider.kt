package app.download

import okhttp3.OkHttpClient

/**
 * The one OkHttp client that the app's requests share. It is built on first use unless
 * DownloadClient has set one.
 */
object HttpClientProvider {
    private var client: OkHttpClient? = null

    @Synchronized
    fun get(): OkHttpClient = client ?: OkHttpClientFactory.createBuilder(false).build().also { client = it }

    fun getClient(): OkHttpClient = get()

    @Synchronized
    internal fun set(client: OkHttpClient) {
        this.client = client
    }
}
