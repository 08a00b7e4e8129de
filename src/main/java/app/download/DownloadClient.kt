package app.download

import okhttp3.OkHttpClient

object DownloadClient {
    /**
     * Replaces the client that downloads use from now on.
     */
    fun setClient(client: OkHttpClient) = HttpClientProvider.set(client)
}
