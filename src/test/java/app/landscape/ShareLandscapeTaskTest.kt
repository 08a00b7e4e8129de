/*
 * Builds a landscape folder holding a JSON file and a photo in the app's files dir, then runs
 * ShareLandscapeTask on it. The expected result is a zip named after the folder with a .ywl
 * extension, under the cache's share folder, holding both files by their bare names. It must be
 * shared by an ACTION_SEND intent whose stream is a content URI with read permission granted.
 */
package app.landscape

import android.content.Intent
import android.net.Uri
import android.os.Looper
import geometry.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class ShareLandscapeTaskTest {
    @Test
    fun aLandscapeFolderIsPackedAndItsFileIsShared() {
        Platform.init()
        val context = RuntimeEnvironment.getApplication()
        val dir = File(context.filesDir, "landscapes/my_photo").apply { mkdirs() }
        File(dir, "landscape.json").writeText("{}")
        File(dir, "photo.jpg").writeBytes(byteArrayOf(1, 2, 3))

        val task = ShareLandscapeTask(LandscapeInfo(Uri.fromFile(dir).toString()))
        task.start()
        // Polls up to 3000 times with 10 ms sleeps, about 30 s in all, running the main looper
        // each round so the task can finish.
        for (i in 0 until 3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (task.isFinished) break
            Thread.sleep(10)
        }

        val intent = checkNotNull(task.shareIntent)
        assertEquals(Intent.ACTION_SEND, intent.action)
        val uri = checkNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("yo.free.fileprovider", uri.authority)
        // The shared name is the folder name plus .ywl, here my_photo.ywl.
        assertEquals("my_photo.ywl", uri.lastPathSegment)
        // Reads entry names until nextEntry returns null, which ends the sequence. toSet makes the
        // check ignore entry order.
        val names = ZipInputStream(File(context.cacheDir, "share/my_photo.ywl").inputStream()).use { zip ->
            generateSequence { zip.nextEntry?.name }.toSet()
        }
        assertEquals(setOf("landscape.json", "photo.jpg"), names)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
