/*
 * Tells whether a landscape name is already taken by checking for its file in a per-mode folder.
 */
package landscape.eraser

import folders.LandscapeFolder
import geometry.GeometryRoot
import java.io.File

internal class LandscapeDirectory(mode: Int) : LandscapeStore {

    private val directory: File

    override fun hasLandscape(landscapeName: String): Boolean {
        val fileName = LandscapeFolder.fileName(landscapeName)
        val file = File(directory, fileName)
        return file.exists()
    }

    /**
     * If the folder cannot be created, construction throws.
     */
    init {
        val folder = LandscapeFolder(GeometryRoot.instance.root())
        directory = File(folder.pathFor(mode))
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw Exception("Problem accessing my dir")
            }
        }
    }
}
