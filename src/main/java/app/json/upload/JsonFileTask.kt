package app.json.upload

import geometry.Platform
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.task.ScopedTask
import java.io.File
import java.io.IOException

/**
 * Writes [json] to the file at [path] off the calling thread. The text goes to a ".tmp" file
 * first; the old file is kept as "path.oldFile" until the new one has its name, so a reader finds
 * either of the two.
 */
open class JsonFileTask(val path: String, private val json: JsonObject) : ScopedTask(Platform.getThreadController()) {
    override fun doRun() {
        val file = File(path)
        val temp = File("$path.tmp")
        val old = File("$path.oldFile")
        try {
            file.parentFile?.mkdirs()
            temp.writeText(JsonHelper.serializeElement(json))
            if (file.exists() && !file.renameTo(old)) throw IOException("Can't rename $path")
            if (!temp.renameTo(file)) throw IOException("Can't rename ${temp.path}")
            old.delete()
        } catch (e: IOException) {
            errorFinish(RsError("saveError", e, e.message))
        }
    }
}
