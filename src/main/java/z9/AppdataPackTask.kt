/*
 * Fetches a zipped pack from the appdata server and unpacks it into a folder under the app root,
 * or does nothing when that folder already exists. doInit adds a download task to the composite.
 * When the download finishes, its callback adds an unzip step, so unpacking only starts once the
 * file is on disk. The unzip step writes into a sibling ".tmp" folder and renames it to the target
 * only after every entry is written.
 */
package z9

import app.download.FileDownloadTask
import geometry.Platform
import rs.core.RsError
import rs.core.file.AppDirectories
import rs.core.file.FileHandle
import rs.core.task.CompositeTask
import rs.core.task.ScopedTask
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Gets a pack of the appdata server: "<url>/<name>_<uiLevel>.zip", unpacked into the folder
 * [result] ("<appdataDir>/<name>_<uiLevel>" in the app's files). A pack already unpacked is used
 * as it is.
 */
open class AppdataPackTask(private val packName: String, val uiLevel: Int, val url: String, val appdataDir: String) : CompositeTask() {
    val dir: FileHandle = FileHandle(AppDirectories.getRootPath() + "/" + appdataDir)

    /** The unpacked pack. */
    val result: FileHandle = FileHandle(dir.path + "/" + packName + "_" + uiLevel)

    override fun doInit() {
        // An existing directory counts as a finished pack, because the unzip step gives a folder
        // this name only by renaming a fully written temp folder.
        if (File(result.path).isDirectory) return
        val download = FileDownloadTask("$url/${packName}_$uiLevel.zip", dir)
        download.setOnFinishCallbackFun {
            val zip = download.resultFile
            // A failed download, or one with no result file, adds no unzip step, so the composite
            // ends without unpacking.
            if (download.isSuccess && zip != null) add(UnzipTask(File(zip.path), File(result.path)))
        }
        add(download)
    }

    private class UnzipTask(private val zip: File, private val target: File) : ScopedTask(Platform.getThreadController()) {
        override fun doRun() {
            val temp = File(target.path + ".tmp")
            try {
                // Clears leftovers of an earlier failed run so that old entries don't mix with the
                // new ones.
                temp.deleteRecursively()
                ZipInputStream(zip.inputStream()).use { input ->
                    while (true) {
                        val entry = input.nextEntry ?: break
                        val file = File(temp, entry.name)
                        // Rejects any entry whose path resolves outside the temp folder, for
                        // example one named "../x".
                        if (!file.canonicalPath.startsWith(temp.canonicalPath)) throw IOException("Bad entry ${entry.name}")
                        if (entry.isDirectory) file.mkdirs() else {
                            file.parentFile?.mkdirs()
                            file.outputStream().use { input.copyTo(it) }
                        }
                    }
                }
                if (!temp.renameTo(target)) throw IOException("Can't rename ${temp.path}")
                // The zip is deleted only after the rename succeeds, so a failed unpack keeps the
                // downloaded file.
                zip.delete()
            } catch (e: IOException) {
                // Any IO failure removes the partial temp folder and ends the task with an
                // "unpackError".
                temp.deleteRecursively()
                errorFinish(RsError("unpackError", e, e.message))
            }
        }
    }
}
