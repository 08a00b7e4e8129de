package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.json.JsonDiskLoadTask

/**
 * Reads a landscape manifest: [url] is the manifest file (landscape.ywlj) or the landscape folder
 * that holds it. The folder is [parentUrl].
 */
class LandscapeManifestDiskLoadTask(url: String) : JsonDiskLoadTask(resolveManifestPath(url)) {
    val parentUrl: String = if (url.endsWith(LandscapeManifest.FILE_NAME)) url.substringBeforeLast('/') else url.trimEnd('/')

    var result: LandscapeManifest? = null
        private set

    override fun onText(text: String) {
        super.onText(text)
        val json: JsonObject = getJson() ?: return
        try {
            result = LandscapeManifest().apply { readJson(json) }
        } catch (e: RuntimeException) {
            errorFinish(RsError("loadError", e, "Bad landscape manifest, path=$path"))
        }
    }

    companion object {
        private fun resolveManifestPath(url: String): String =
            if (url.endsWith(LandscapeManifest.FILE_NAME)) url else url.trimEnd('/') + "/" + LandscapeManifest.FILE_NAME
    }
}
