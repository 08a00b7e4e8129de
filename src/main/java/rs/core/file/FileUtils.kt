package rs.core.file

import java.io.File

object FileUtils {
    fun exists(path: String): Boolean = FileHandle(path).exists()

    /**
     * The text after the last dot of the file name, or null when the name has none: "a/b.mp3"
     * gives "mp3", "a.b/c" gives null.
     */
    fun getExtension(path: String): String? {
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot == -1) null else name.substring(dot + 1)
    }

    /**
     * Drops "." and "x/.." steps and doubled slashes: "/a/./b//../c" gives "/a/c".
     */
    fun normalizePath(path: String): String = File(path).normalize().path
}
