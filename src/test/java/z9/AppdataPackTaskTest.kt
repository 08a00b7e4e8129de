/*
 * Serves a one-entry zip from a local JDK HttpServer and runs AppdataPackTask twice with the same
 * arguments. The first run must fetch the zip and unpack its 3-byte entry. The second run must
 * succeed with the request count still at 1.
 */
package z9

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.task.Task
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppdataPackTaskTest {
    /**
     * Starts the task and pumps the main looper every 5 ms for up to 10 s. `check` throws
     * IllegalStateException if the task has not finished by then.
     */
    private fun Task.runToEnd(): Task {
        start()
        val end = System.currentTimeMillis() + 10_000
        while (!isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(isFinished)
        return this
    }

    @Test
    fun aPackIsDownloadedAndUnpackedOnceThenTakenFromDisk() {
        // `use` closes the ZipOutputStream inside `also`, which writes the zip's end records
        // before `toByteArray` copies the bytes.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use {
                it.putNextEntry(ZipEntry("sounds/ocean1.ogg"))
                it.write(byteArrayOf(1, 2, 3))
            }
        }.toByteArray()
        var requests = 0
        // Port 0 lets the system choose a free port, read back through `server.address.port`. A
        // backlog of 0 means the system default.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // The test expects the task to ask for this path when given name `ocean_sound_pack`,
        // number 0 and a base URL ending in `/water`. Any other path gets no handler, so the first
        // run would fail.
        server.createContext("/water/ocean_sound_pack_0.zip") { exchange ->
            requests++
            exchange.sendResponseHeaders(200, zip.size.toLong())
            exchange.responseBody.use { it.write(zip) }
        }
        server.start()
        try {
            val url = "http://localhost:${server.address.port}/water"
            val task = AppdataPackTask("ocean_sound_pack", 0, url, "appdata/water")
            assertTrue(task.runToEnd().isSuccess)
            assertEquals(3L, File(task.result.path, "sounds/ocean1.ogg").length())
            // A new task with identical arguments stands in for a later start. Success with no
            // further request shows the pack came from disk.
            assertTrue(AppdataPackTask("ocean_sound_pack", 0, url, "appdata/water").runToEnd().isSuccess)
            assertEquals(1, requests)
        } finally {
            // Stopping with a delay of 0 frees the port at once, even when an assertion failed.
            server.stop(0)
        }
    }
}
