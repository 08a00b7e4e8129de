/*
 * Describes one landscape offered in a showcase group, parsed from server JSON, and offers a
 * lookup over the view ids it lists.
 */
package yo.lib.mp.model.landscape.showcase

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

class ShowcaseLandscapeModel {
    @JvmField
    var id: Int = 0
    var name: String? = null
    var version = 0;
    /**
     * Null means the JSON had no isPremium key, which keeps that case apart from an explicit
     * false.
     */
    var isPremium: Boolean? = null
    var isWithWater = false
    var views: Array<String> = emptyArray()
    var downloads: Long = 0L;

    /**
     * A linear exact-match scan: for views ["day", "night"], hasView("night") is true and
     * hasView("Night") is false.
     */
    fun hasView(viewId: String): Boolean {
        return views.any { it == viewId }
    }

    companion object {
        fun fromJson(json: JsonElement): ShowcaseLandscapeModel {
            // Missing numeric fields default to 0, and missing booleans default to false.
            val id = JsonHelper.getIntOrDefault(json, "id", 0)
            val name = JsonHelper.getString(json, "name")
            val version = JsonHelper.getIntOrDefault(json, "version", 0)
            var isPremium: Boolean? = null
            if (JsonHelper.hasField(json, "isPremium")) {
                isPremium = JsonHelper.getBoolean(json, "isPremium", false)
            }
            val downloads = JsonHelper.getLongOrDefault(json, "downloads", 0L)
            val viewsList = ArrayList<String>()
            val viewsJson = JsonHelper.getJsonArray(json, "views")
            if (viewsJson != null) {
                for (element in viewsJson) {
                    // Each element must be a JSON primitive, since jsonPrimitive throws
                    // IllegalArgumentException for an object or array and fails the whole parse;
                    // numbers are kept as their text.
                    viewsList.add(element.jsonPrimitive.content)
                }
            }
            val model = ShowcaseLandscapeModel()
            model.id = id
            model.name = name
            model.version = version
            model.isPremium = isPremium
            model.isWithWater = JsonHelper.getBoolean(json, "isWithWater", false)
            model.downloads = downloads
            model.views = viewsList.toTypedArray()
            return model
        }
    }
}
