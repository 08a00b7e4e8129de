package rs.core.file

import java.io.File

/**
 * A folder path that can be created with its parents.
 */
class FileEntry(val path: String) {
    fun mkdirs(): Boolean = File(path).mkdirs()
}
