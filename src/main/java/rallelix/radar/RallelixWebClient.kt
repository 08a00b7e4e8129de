/*
 * Wraps a Retrofit service for the radar backend, using kotlinx JSON that ignores unknown keys and
 * the shared HTTP client. authenticate either returns auth data from a cached source set through
 * setCachedAuth, or makes a blocking login call and parses the JSON body. getTile makes a blocking
 * tile request and maps the response to bytes: an empty array for HTTP 400, or null for other
 * failures. Both calls block on execute(), so they belong off the main thread.
 */
package rallelix.radar

import app.download.HttpClientProvider
import app.json.upload.JsonHelper
import app.logging.Logger
import app.reporting.Crashlytics as CrashReporter
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import yo.lib.mp.model.radar.AuthenticationData
import java.nio.charset.Charset

class RallelixWebClient(baseUrl: String) {
    private val service: RallelixApi
    private var cachedAuth: CachedAuth? = null

    init {
        val json = Json { configureJson(this) }
        val contentType = "application/json".toMediaType()
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(json.asConverterFactory(contentType))
            .client(checkNotNull(HttpClientProvider.getClient()))
            .build()
        service = retrofit.create(RallelixApi::class.java)
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = true
    }

    private fun decodeString(bytes: ByteArray): String? {
        return try {
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns an empty array rather than null, so a 400 can be told apart from other failures.
     * Only bodies mentioning an invalid date format are logged and sent to crash reporting.
     */
    private fun handleTileErrorResponse(request: Request, response: Response<*>): ByteArray {
        if (response.code() == 400) {
            val bytes = response.errorBody()?.bytes()
            val text = bytes?.let { decodeString(it) }
            if (text != null && text.contains("Invalid date format")) {
                Logger.logError("RallelixRetrofitWebClient", "handleTileErrorResponse: url=${request.url}, $text")
                CrashReporter.recordException(IllegalArgumentException(text))
            }
        }
        return ByteArray(0)
    }

    fun authenticate(login: String, password: String): AuthenticationData? {
        // When a cache is set, no network call is made.
        cachedAuth?.let { return it.getAuthData() }

        val call = checkNotNull(service.authenticateCall(login, password))

        val response = call.execute()
        Logger.logDebug("RallelixRetrofitWebClient", "authenticate: resp code=${response.code()}")

        // A missing body, as Retrofit gives for an error status, yields null; the status code is
        // only logged.
        val bytes = response.body()?.bytes() ?: return null
        val json = bytes.toString(Charset.forName("utf-8"))

        // A parse error is reported only when tryParse returns a result that carries an error and
        // no element.
        val result = JsonHelper.tryParse(json) ?: return null
        val element = result.element ?: run {
            result.error?.let { CrashReporter.recordException(it) }
            return null
        }

        return AuthenticationData.parseJson(element)
    }

    fun getTile(z: Int, x: Int, y: Int, requestTimeString: String, index: Int, authHeaderValue: String): ByteArray? {
        val call = checkNotNull(service.tileCall(z, x, y, requestTimeString, index, authHeaderValue))

        Logger.logDebug("YoRadar::RallelixWebClient", "getTile: ${call.request().url}")
        val response = call.execute()
        val id = "x=$x, y=$y, z=$z, id=$index  $requestTimeString"
        Logger.logDebug("YoRadar::RallelixWebClient", "getTile: resp code=${response.code()} for $id")

        val result = response.body()

        // Example: a 200 with a body returns its bytes, a 400 returns an empty array, and a 404 or
        // a 200 without a body returns null.
        return when {
            response.isSuccessful && result != null -> result.bytes()
            response.code() == 400 -> handleTileErrorResponse(call.request(), response)
            else -> {
                val error = response.errorBody() ?: ""
                Logger.logDebug("YoRadar::RallelixWebClient", "getTile: error=$error")
                null
            }
        }
    }

    fun setCachedAuth(authData: CachedAuth?) {
        cachedAuth = authData
    }
}
