/*
 * Declares the comment server's POST endpoints for Retrofit: each sends a raw JSON string as the
 * body under a JSON content type header and returns a Call that yields the answer as text.
 */
package app.commento

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/** The comments server's calls: each takes a JSON body and answers with JSON text. */
interface CommentoApi {
    @Headers(JSON)
    @POST("commenter/ban")
    fun block(@Body body: String): Call<String>

    @Headers(JSON)
    @POST("commenter/banned")
    fun blocked(@Body body: String): Call<String>

    @Headers(JSON)
    @POST("commenter/unban")
    fun unblock(@Body body: String): Call<String>

    @Headers(JSON)
    @POST("commenter/self")
    fun self(@Body body: String): Call<String>

    @Headers(JSON)
    @POST("comment/new")
    fun post(@Body body: String): Call<String>

    @Headers(JSON)
    @POST("comment/delete")
    fun delete(@Body body: String): Call<String>

    @Headers(JSON)
    @POST("comment/context")
    fun requestContext(@Body body: String): Call<String>

    @Headers(JSON)
    @POST("comment/subtree")
    fun subTree(@Body body: String): Call<String>

    private companion object {
        // One shared header value labels every body as JSON; it has to be a const because
        // annotation arguments must be compile-time constants.
        const val JSON = "Content-Type: application/json"
    }
}
