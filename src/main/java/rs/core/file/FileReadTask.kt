package rs.core.file

import geometry.ContextHolder
import geometry.Platform
import rs.core.RsError
import rs.core.task.ScopedTask
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Reads a text file off the calling thread. "assets://a/b" and a relative path "a/b" name an asset
 * of the app, "file:///a/b" and "/a/b" a file. A missing file ends the task with "fileNotFound",
 * unless missing files are allowed: then the text stays null.
 */
open class FileReadTask(val path: String) : ScopedTask(Platform.getThreadController()) {
    private var text: String? = null
    private var allowMissing = false

    fun setAllowMissing(value: Boolean) {
        allowMissing = value
    }

    fun getText(): String? = text

    override fun doRun() {
        val content = try {
            open().use { it.readBytes().decodeToString() }
        } catch (e: FileNotFoundException) {
            if (!allowMissing) errorFinish(RsError("fileNotFound", e, "File not found, path=$path"))
            return
        }
        text = content
        onText(content)
    }

    /** Runs off the calling thread with the text that was read. */
    protected open fun onText(text: String) {}

    private fun open(): InputStream {
        val isAsset = path.startsWith(ASSETS) || !path.contains("://") && !path.startsWith("/")
        if (isAsset) return ContextHolder.context.assets.open(path.removePrefix(ASSETS))
        return File(FileHandle(path).path).inputStream()
    }

    companion object {
        private const val ASSETS = "assets://"
    }
}
