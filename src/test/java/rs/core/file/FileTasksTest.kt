/*
 * Checks file and JSON tasks under Robolectric. Each task is run with runToEnd, which pumps the
 * main looper until the task finishes. All tests share one test folder under
 * AppDirectories.getDataPath(). The tests cover writing JSON over an existing file and reading it
 * back, load errors, missing files, recursive folder deletion and two path helpers.
 */
package rs.core.file

import app.json.upload.JsonFileTask
import app.json.upload.JsonLoadTask
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.json.JsonDiskLoadTask
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileTasksTest {
    private val dir = File(AppDirectories.getDataPath(), "test").apply { mkdirs() }

    @Test
    fun jsonWrittenOverAnOldFileIsReadBackAndAnnounced() {
        val path = "${dir.path}/options.json"
        File(path).writeText("""{"old":true}""")
        val json = JsonObject(mapOf("units" to JsonPrimitive("metric"), "count" to JsonPrimitive(3)))
        // The check on dir.list() expects options.json to be the only file left in the folder
        // after the write.
        assertTrue(JsonFileTask(path, json).runToEnd().isSuccess)
        assertEquals(listOf("options.json"), dir.list()!!.toList())

        val load = JsonLoadTask(path)
        var announced: JsonObject? = null
        // The listener is added before the run so that it sees the parsed object when it is
        // announced.
        load.onJsonLoaded().add { it: JsonObject -> announced = it }
        load.runToEnd()
        assertEquals(json, load.getJson())
        assertEquals(json, announced)
    }

    @Test
    fun missingOrBrokenFilesEndWithTheirErrorUnlessMissingIsAllowed() {
        // With missing files allowed, a missing file counts as success and getJson stays null.
        val allowed = JsonLoadTask("${dir.path}/none.json").apply { setAllowMissing(true) }
        assertTrue(allowed.runToEnd().isSuccess)
        assertNull(allowed.getJson())

        assertEquals("fileNotFound", JsonDiskLoadTask("file://${dir.path}/none.json").runToEnd().error?.id)
        File(dir, "text.json").writeText("[1, 2]")
        assertEquals("loadError", JsonDiskLoadTask("${dir.path}/text.json").runToEnd().error?.id)
    }

    @Test
    fun aFolderIsDeletedWithEverythingInIt() {
        File(dir, "landscape/12/parts").mkdirs()
        File(dir, "landscape/12/parts/photo.jpg").writeText("x")
        val folder = FileHandle("file://${dir.path}", "landscape")
        assertTrue(folder.isDirectory())
        assertTrue(folder.delete())
        assertFalse(folder.exists())
        // "." is dropped, "//" collapses and ".." removes "b", which leaves /a/c.
        assertEquals("/a/c", FileUtils.normalizePath("/a/./b//../c"))
        // The only dot is in a directory name, so there is no extension and the result is null.
        assertNull(FileUtils.getExtension("a.b/click"))
    }
}
