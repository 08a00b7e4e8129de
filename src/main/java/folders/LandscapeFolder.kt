package folders

import java.io.File

/** The app's landscape folders under a root directory, one per storage mode, and their file names. */
class LandscapeFolder(private val root: String) {

    fun pathFor(mode: Int): String = File(File(root, "landscapes"), mode.toString()).path

    companion object {
        fun fileName(landscapeName: String): String = "$landscapeName.ywl"
    }
}
