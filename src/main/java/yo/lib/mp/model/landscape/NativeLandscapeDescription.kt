/*
 * Builds a LandscapeInfo for a bundled landscape from its manifest JSON text: the sealed manifest
 * with pan-down disabled, plus a local asset path taken from the manifest's id.
 */
package yo.lib.mp.model.landscape

import app.json.upload.JsonHelper
import app.json.JsonPrimitives

class NativeLandscapeDescription(var manifestJsonText: String) {

    fun createInfo(): LandscapeInfo {
        val o = JsonHelper.parseElement(manifestJsonText)
        val json = JsonPrimitives.toJsonObject(o)
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.isPanDownAllowed = false
        manifest.seal()
        val id = JsonHelper.getString(json, "id") as String

        val info = LandscapeInfo(id)

        info.manifest = manifest

        // Example: id "com.yowindow.village2" maps to "com.yowindow.village", loses the prefix and
        // gives localPath "landscape/village".
        var localId = NativeLandscapeIds.oldIdToNewId(id)
        if (id.indexOf(NativeLandscapeIds.NATIVE_ID_PREFIX) != -1) {
            localId = localId.substring(NativeLandscapeIds.NATIVE_ID_PREFIX.length)
        }
        info.localPath = ASSETS_PATH + "/" + localId
        return info
    }

    companion object {
        private const val ASSETS_PATH = "landscape"
    }
}
