/*
 * Runs RallelixWebClient against a JDK HttpServer on a free loopback port. It checks sign-in, the
 * cached-auth short cut and how getTile maps HTTP status codes to its return value. The server is
 * created and started in a field initialiser, so each test instance gets its own server, and the
 * @After method stops it.
 */
package rallelix.radar

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.radar.AuthenticationData
import java.net.InetAddress
import java.net.InetSocketAddress

/** A small radar server on the loopback address: a login and tiles that need the bearer header. */
@RunWith(RobolectricTestRunner::class)
class RallelixWebClientTest {
    /**
     * Port 0 lets the system choose a free port, which the client then reads back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Branches are tried in order. The token endpoint needs no header. Every other path
            // answers 401 unless the bearer is t1, and only after that check are tile paths
            // matched.
            val (code, answer) = when {
                path == "/authorize/token" && exchange.requestURI.query == "user=radar&password=secret" ->
                    200 to """{"access_token":"t1","expires_in":3600}"""
                exchange.requestHeaders.getFirst("Authorization") != "Bearer t1" -> 401 to "denied"
                path == "/api/v1/image/2/2024-05-01T10:00/5/17/11" -> 200 to "tile"
                path.startsWith("/api/v1/image/2/bad/") -> 400 to "Invalid date format"
                else -> 404 to "none"
            }
            val bytes = answer.toByteArray()
            // The content length is the byte count, so the client receives a complete body.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val client = RallelixWebClient("http://localhost:${server.address.port}/")

    @After
    fun stop() = server.stop(0)

    @Test
    fun signsInAndACachedResultSkipsTheServer() {
        assertEquals("t1", client.authenticate("radar", "secret")?.accessToken)
        // With no CachedAuth set, a second sign-in must still return the server's expires_in of
        // 3600 as a Long.
        assertEquals(3600L, client.authenticate("radar", "secret")?.expiresIn)
        val cached = AuthenticationData().apply { accessToken = "cached" }
        client.setCachedAuth(object : CachedAuth {
            override fun getAuthData() = cached
        })
        // Once a CachedAuth is installed, even a wrong password yields the cached token, so the
        // server is not consulted.
        assertEquals("cached", client.authenticate("radar", "wrong")?.accessToken)
    }

    @Test
    fun tileBytesEmptyOnBadRequestAndNullOtherwise() {
        assertArrayEquals("tile".toByteArray(), client.getTile(5, 17, 11, "2024-05-01T10:00", 2, "Bearer t1"))
        // A 400 from the server must give an empty array rather than null.
        assertEquals(0, client.getTile(5, 17, 11, "bad", 2, "Bearer t1")?.size)
        // A stale bearer gets 401, for which getTile must return null.
        assertNull(client.getTile(5, 17, 11, "2024-05-01T10:00", 2, "Bearer old"))
    }
}
