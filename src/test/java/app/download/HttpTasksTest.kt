/*
 * Runs the HTTP tasks against a JDK HttpServer on the loopback address and a free port. The server
 * starts when the test instance is built and stops after each test. The handler answers by path: a
 * JSON body, a JSON failure, an echo of Content-Type and body, a 20000-byte file, or a 404 with no
 * body. Each test runs a task to its end and checks either its result or its error.
 */
package app.download

import app.json.upload.ApiCallTask
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.file.AppDirectories
import rs.core.file.FileHandle
import rs.core.file.runToEnd
import rs.core.net.HttpError
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** The tasks talk to a server on this machine's loopback address. */
@RunWith(RobolectricTestRunner::class)
class HttpTasksTest {
    /**
     * Byte values repeat every 256, so a shifted or cut copy fails the array comparison.
     */
    private val photo = ByteArray(20_000) { it.toByte() }
    /**
     * Port 0 lets the system pick a free port, and base reads back the actual one.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            val (status, answer) = when (exchange.requestURI.path) {
                "/api/ok" -> 200 to """{"id":"2544"}""".toByteArray()
                "/api/banned" -> 200 to """{"success":false,"message":"Banned"}""".toByteArray()
                "/api/echo" -> 200 to (exchange.requestHeaders.getFirst("Content-Type") + " " + body.decodeToString()).toByteArray()
                "/l/2544/photo.jpg" -> 200 to photo
                else -> 404 to ByteArray(0)
            }
            // A length of -1 tells HttpServer there is no body, as for the 404; otherwise the
            // exact length is sent.
            exchange.sendResponseHeaders(status, if (answer.isEmpty()) -1 else answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }
    private val base = "http://localhost:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun apiCallsReadJsonAndEndWithTheServersError() {
        val ok = ApiCallTask("$base/api/ok").runToEnd() as ApiCallTask
        assertEquals("2544", ok.getJsonObject()!!["id"]!!.jsonPrimitive.content)

        val missing = ApiCallTask("$base/api/none").runToEnd()
        // An unknown path ends the task with an HttpError that carries status 404.
        assertEquals(404, (missing.error as HttpError).statusCode)
        // A 200 answer with success false still ends in an error, whose message is the server's
        // "Banned".
        assertEquals("Banned", ApiCallTask("$base/api/banned").runToEnd().error?.message)
    }

    @Test
    fun aFileIsDownloadedIntoTheFolderUnderItsUrlName() {
        val dir = FileHandle(AppDirectories.getRootPath(), "landscape/2544")
        val task = FileDownloadTask("$base/l/2544/photo.jpg", dir)
        assertTrue(task.runToEnd().isSuccess)
        assertTrue(task.wasDownloaded)
        assertArrayEquals(photo, File(task.resultFile!!.path).readBytes())
        // The folder holds exactly one file, named from the URL through Base64.toFileName.
        assertEquals(listOf(Base64.toFileName("$base/l/2544/photo.jpg")), File(dir.path).list()!!.toList())
    }

    @Test
    fun aTextBodyIsPostedAndTheAnswerKept() {
        val task = HttpTaskFactory.createTextBodyTask("$base/api/echo", """{"a":1}""")
        assertTrue(task.runToEnd().isSuccess)
        // The echo proves the request carried this Content-Type with the body unchanged, and
        // encoding holds that answer text.
        assertEquals("""application/json; charset=utf-8 {"a":1}""", task.encoding)
    }
}
