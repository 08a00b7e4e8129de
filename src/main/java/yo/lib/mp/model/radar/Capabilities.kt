package yo.lib.mp.model.radar

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement

/**
 * The radar images the server offers, each with its times and extent; timestamp is when they
 * were received.
 */
class Capabilities(val images: List<ImageData>) {
    var timestamp: Long = 0

    companion object {
        /** Images that don't parse are left out; null when there is no image list. */
        fun parseJson(json: JsonElement): Capabilities? {
            val items = JsonHelper.getJsonArray(json, "images") ?: return null
            return Capabilities(items.mapNotNull { ImageData.parseJson(it) })
        }
    }
}
