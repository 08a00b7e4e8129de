package rs.core.file

import geometry.ContextHolder

/**
 * The folders of the app's own files: the private files folder and, where the device has one, the
 * app's folder on external storage.
 */
object AppDirectories {
    val primaryDir: String
        get() = ContextHolder.context.filesDir.absolutePath

    val secondaryDir: String?
        get() = ContextHolder.context.getExternalFilesDir(null)?.absolutePath

    /** Downloaded landscapes and screenshots go under this folder. */
    fun getRootPath(): String = primaryDir

    /** Options and other app data go under this folder. */
    fun getDataPath(): String = primaryDir
}
