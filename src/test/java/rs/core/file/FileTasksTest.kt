package rs.core.file

import app.json.upload.JsonFileTask
import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileTasksTest {
    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "test").apply { mkdirs() }

    @Test
    fun jsonWrittenOverAnOldFileReplacesItAndLeavesNoOtherFile() {
        val path = "${dir.path}/options.json"
        File(path).writeText("""{"old":true}""")
        val json = JsonObject(mapOf("units" to JsonPrimitive("metric"), "count" to JsonPrimitive(3)))
        assertTrue(JsonFileTask(path, json).runToEnd().isSuccess)
        assertEquals(listOf("options.json"), dir.list()!!.toList())
        assertEquals(json, JsonHelper.parseJsonObject(File(path).readText()))
    }

    @Test
    fun aFolderIsDeletedWithEverythingInIt() {
        File(dir, "landscape/12/parts").mkdirs()
        File(dir, "landscape/12/parts/photo.jpg").writeText("x")
        val folder = FileHandle("file://${dir.path}", "landscape")
        assertTrue(folder.isDirectory())
        assertTrue(folder.delete())
        assertFalse(folder.exists())
        assertEquals("/a/c", FileUtils.normalizePath("/a/./b//../c"))
        assertNull(FileUtils.getExtension("a.b/click"))
    }
}
