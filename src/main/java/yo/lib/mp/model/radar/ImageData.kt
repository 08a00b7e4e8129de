/*
 * Parses one image entry from JSON into its id, title, time steps and geographic extent. It
 * returns null if the title, times or extent is absent, or if the times cannot be parsed. As a
 * result, any ImageData that it returns has all its lateinit fields set.
 */
package yo.lib.mp.model.radar

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlin.jvm.JvmField

class ImageData() {
    @JvmField
    var id = 0
    /**
     * This is assigned only by parseJson, so reading it on an instance built some other way before
     * assignment throws.
     */
    lateinit var title: String
    lateinit var times: TimesData
    lateinit var extent: Extent

    companion object {
        fun parseJson(json: JsonElement): ImageData? {
            // A missing id falls back to 0 and does not reject the entry.
            val id = JsonHelper.getIntOrDefault(json, "id", 0)
            val title = JsonHelper.getString(json, "title") ?: return null
            val timesJsonElement = JsonHelper.getElementAtPath(json, "times") ?: return null
            val times = TimesData.parseJson(timesJsonElement) ?: return null
            val extentJsonElement = JsonHelper.getElementAtPath(json, "extent") ?: return null
            val extent = Extent.parseJson(extentJsonElement)
            val imageData = ImageData()
            imageData.id = id
            imageData.title = title
            imageData.times = times
            imageData.extent = extent
            return imageData
        }
    }


}
