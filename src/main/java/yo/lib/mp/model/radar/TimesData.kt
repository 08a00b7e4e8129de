/*
 * Holds radar frame times as strings, together with when they were updated and which one is
 * current. parseJson returns null if updated or the available array is missing, and it keeps each
 * array item's primitive content in order. getCurrent maps the current index onto that list.
 */
package yo.lib.mp.model.radar

import java.util.ArrayList
import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlin.jvm.JvmField

class TimesData()  {
    lateinit var updated: String
    @JvmField
    var current = -1
    lateinit var available: List<String>

    companion object {
        fun parseJson(json: JsonElement): TimesData? {
            val updated = JsonHelper.getString(json, "updated") ?: return null
            // The value -1 marks no current frame, and getCurrent returns null for it.
            val currentIndex = JsonHelper.getIntOrDefault(json,"current", -1)
            val items = JsonHelper.getJsonArray(json,"available") ?: return null
            val available = ArrayList<String>()
            for (item in items) {
                // jsonPrimitive throws if an item is an object or array rather than a primitive.
                val moment: String = item.jsonPrimitive.content
                available.add(moment)
            }
            val timesData = TimesData()
            timesData.updated = updated
            timesData.current = currentIndex
            timesData.available = available
            return timesData
        }
    }

    /**
     * Returns null for any index outside 0 until the list size; for example, current 3 with three
     * entries gives null.
     */
    fun getCurrent(): String?  {
        val n = available.count()
        return if (current < 0 || current >= n) null else available.get(current)
    }
}
