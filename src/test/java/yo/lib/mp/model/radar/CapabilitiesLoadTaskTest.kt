/*
 * Runs a JDK HttpServer on the loopback address at a free port, answering on two paths. The token
 * path returns an access token only for one user and password pair. The capabilities path answers
 * only requests that carry that token in a bearer header. The tests check that
 * CapabilitiesLoadTask signs in and then reads the image list with the token, and that a refused
 * sign-in leaves an error and no result.
 */
package yo.lib.mp.model.radar

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.file.runToEnd
import java.net.InetAddress
import java.net.InetSocketAddress

/** The radar server here is a small one on the loopback address that checks the bearer token. */
@RunWith(RobolectricTestRunner::class)
class CapabilitiesLoadTaskTest {
    /**
     * Port 0 lets the system pick any free port, and a backlog of 0 selects the system default.
     * The server starts when the test instance is built and is stopped after each test.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val query = exchange.requestURI.query ?: ""
            // Any other path, and a capabilities request without the right header, gets null,
            // which becomes a 401 with no body.
            val answer = when (exchange.requestURI.path) {
                "/authorize/token" -> if (query == "user=radar&password=secret") """{"access_token":"t1","expires_in":3600}""" else """{"error":"denied"}"""
                "/api/v1/capabilities" -> if (exchange.requestHeaders.getFirst("Authorization") != "Bearer t1") null else
                    """{"images":[{"id":2,"title":"Precipitation","times":{"updated":"2024-05-01T10:00","current":1,
                    "available":["2024-05-01T09:50","2024-05-01T10:00","2024-05-01T10:10"]},
                    "extent":{"minLat":-60,"maxLat":75,"minLon":-180,"maxLon":180,"minZoom":1,"maxZoom":9}},{"id":3}]}"""
                else -> null
            }?.toByteArray()
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent.
            exchange.sendResponseHeaders(if (answer == null) 401 else 200, answer?.size?.toLong() ?: -1)
            // The response body is closed in every case, which ends the exchange.
            exchange.responseBody.use { if (answer != null) it.write(answer) }
        }
        start()
    }
    private val base = "http://localhost:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun signsInThenReadsTheImagesWithTheToken() {
        // runToEnd returns the base task type, hence the cast.
        val task = CapabilitiesLoadTask(base, "radar", "secret").runToEnd() as CapabilitiesLoadTask
        val result = checkNotNull(task.result)
        assertEquals("Bearer t1", result.authenticationData?.authHeaderValue)
        assertEquals(3600L, result.authenticationData?.expiresIn)
        // The JSON lists two images, the second with only an id. single() requires that just one
        // image comes through.
        val image = checkNotNull(result.capabilities).images.single()
        assertEquals("Precipitation", image.title)
        assertEquals("2024-05-01T10:00", image.times.getCurrent())
        assertEquals(9, image.extent.maxZoom)
    }

    @Test
    fun aRefusedSignInEndsWithAnErrorAndNoToken() {
        // Wrong credentials get an error object with status 200, so the task has to fail on the
        // content, not on the status.
        val task = CapabilitiesLoadTask(base, "radar", "wrong").runToEnd() as CapabilitiesLoadTask
        assertNotNull(task.error)
        assertNull(task.result)
    }
}
