/*
 * Hands out the shared OkHttp client that HttpClientProvider holds or builds.
 */
package app.download

import okhttp3.OkHttpClient

object HttpClientFactory {
    fun create(): OkHttpClient = HttpClientProvider.get()
}
