package yo.lib.mp.model.landscape

import geometry.ContextHolder
import geometry.Platform
import rs.core.task.ScopedTask
import rs.core.task.Task2
import java.io.File

/**
 * Where the user's own landscapes are kept: each in a folder of its own under the app's files,
 * its id being the folder's "file://" url. The host sets it on the landscape manager at start.
 */
open class LandscapeFileRepository {

    /** Makes the folder of a new landscape; the task's id is the new landscape's id. */
    fun acquireNewId(): AcquireNewLandscapeIdTask = object : AcquireNewLandscapeIdTask() {
        override fun doRun() {
            id = createLandscapeFolder()
        }
    }

    fun saveFile(landscapeId: String, name: String, text: String): Task2 =
        saveFile(landscapeId, text.encodeToByteArray(), name, "application/json")

    fun saveFile(landscapeId: String, bytes: ByteArray, name: String, mimeType: String): Task2 =
        object : ScopedTask(Platform.getThreadController()) {
            override fun doRun() {
                writeFile(landscapeId, bytes, name, mimeType)
            }
        }

    /** The ids of the landscapes kept here: each folder that holds a landscape's manifest. */
    open fun listLandscapeIds(): List<String> =
        (root().listFiles() ?: emptyArray()).filter { File(it, "landscape.ywlj").isFile }.sortedByDescending { it.lastModified() }.map { "file://" + it.path }

    private fun root() = File(ContextHolder.context.filesDir, "landscapes")

    protected open fun createLandscapeFolder(): String {
        val root = root()
        var n = System.currentTimeMillis()
        var dir: File
        do {
            dir = File(root, "landscape_" + n++)
        } while (dir.exists())
        check(dir.mkdirs()) { "can't create $dir" }
        return "file://" + dir.path
    }

    protected open fun writeFile(landscapeId: String, bytes: ByteArray, name: String, mimeType: String) {
        File(landscapeId.removePrefix("file://"), name).writeBytes(bytes)
    }
}
