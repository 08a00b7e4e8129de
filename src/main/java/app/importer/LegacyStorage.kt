package app.importer

import android.content.Context
import android.os.Environment
import folders.LandscapeFolder
import java.io.File

/**
 * Where versions before Android 10 kept the user's landscapes: a folder of the app on the shared
 * external storage, with one landscape folder per storage mode.
 */
class LegacyStorage(private val context: Context) {
    @Suppress("DEPRECATION")
    fun getRoot(): File = File(Environment.getExternalStorageDirectory(), context.packageName)

    /** The folder of the landscapes of that storage mode. */
    fun getPath(mode: Int): String = LandscapeFolder(getRoot().path).pathFor(mode)

    companion object {
        /** The files in the folder; none when it is missing or unreadable. */
        fun listFiles(dir: File): List<File> = dir.listFiles()?.filter { it.isFile } ?: emptyList()
    }
}
