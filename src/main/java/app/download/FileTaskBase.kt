package app.download

import rs.core.file.FileHandle
import rs.core.task.Task2

/**
 * A task that brings the file at [url] into the folder [destinationPath].
 */
abstract class FileTaskBase(val url: String, val destinationPath: String) : Task2() {
    /** Set when the user asked for the download himself; the request then says so. */
    var manual = false

    /** The file on disk, once the body has been written. */
    var resultFile: FileHandle? = null

    /** True once the body reached the disk, even when it could not be moved to its name. */
    val wasDownloaded: Boolean
        get() = resultFile != null

    fun isManual(): Boolean = manual
}
