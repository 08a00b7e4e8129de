package rallelix.radar

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import yo.lib.mp.model.radar.RadarServer

/** The radar server's login and tile calls; bodies are read raw by [RallelixWebClient]. */
interface RallelixApi {
    /** Same path and query as RadarServer.buildAuthUrl. */
    @GET("authorize/token")
    fun authenticateCall(@Query("user") login: String, @Query("password") password: String): Call<ResponseBody>?

    /** One map tile of image layer [index] at [time], sent with the bearer header. */
    @GET("api/v1/image/{index}/{time}/{z}/{x}/{y}")
    fun tileCall(
        @Path("z") z: Int,
        @Path("x") x: Int,
        @Path("y") y: Int,
        @Path("time") time: String,
        @Path("index") index: Int,
        @Header(RadarServer.authorizationHeader) authHeaderValue: String
    ): Call<ResponseBody>?
}
