package yo.lib.mp.model.landscape

import geometry.ContextHolder
import java.io.FileNotFoundException

/**
 * Puts the landscapes that come with the app into the collection: each has its manifest in the
 * app's assets, in landscape/<name>/landscape.ywlj.
 */
object NativeLandscapeInfos {
    fun load() {
        for (id in NativeLandscapeIds.IDS) {
            var folder = NativeLandscapeIds.oldIdToNewId(id)
            if (folder.startsWith(NativeLandscapeIds.NATIVE_ID_PREFIX)) {
                folder = folder.substring(NativeLandscapeIds.NATIVE_ID_PREFIX.length)
            }
            val text = try {
                ContextHolder.context.assets.open("landscape/$folder/${LandscapeManifest.FILE_NAME}").use { it.readBytes().decodeToString() }
            } catch (e: FileNotFoundException) {
                continue
            }
            LandscapeInfoCollection.put(NativeLandscapeDescription(text).createInfo())
        }
    }
}
