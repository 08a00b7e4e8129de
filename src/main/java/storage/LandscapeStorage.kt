package storage

import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

/** Where a landscape of the user's lies on this device. */
object LandscapeStorage {
    /** A landscape made on this device and kept as a folder of files, not as one file. */
    fun isDirectoryLandscape(landscapeId: String): Boolean {
        if (!LandscapeInfo.isLocal(landscapeId)) return false
        val path = Uri.parse(landscapeId).path ?: return false
        return File(path).isDirectory
    }
}
