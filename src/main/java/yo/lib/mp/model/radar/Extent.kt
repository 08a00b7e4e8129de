/*
 * Describes a latitude/longitude box with a zoom range and builds it from a JSON object. parseJson
 * reads the four bounds through JsonHelper.getDouble and the two zoom levels with a default, then
 * copies them into a new Extent.
 */
package yo.lib.mp.model.radar

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlin.jvm.JvmField

class Extent {
    @JvmField
    var minLat: Double = 0.0
    @JvmField
    var maxLat: Double = 0.0
    @JvmField
    var minLon: Double = 0.0
    @JvmField
    var maxLon: Double = 0.0
    @JvmField
    var minZoom: Int = 0
    @JvmField
    var maxZoom: Int = 0

    companion object {

        fun parseJson(json: JsonElement): Extent {
            val minLat = JsonHelper.getDouble(json, "minLat")
            val maxLat = JsonHelper.getDouble(json, "maxLat")
            val minLon = JsonHelper.getDouble(json, "minLon")
            val maxLon = JsonHelper.getDouble(json, "maxLon")
            // A missing minZoom or maxZoom becomes 0, the same as the field defaults, while the
            // four bounds are read without any default.
            val minZoom = JsonHelper.getIntOrDefault(json, "minZoom", 0)
            val maxZoom = JsonHelper.getIntOrDefault(json, "maxZoom", 0)
            val extent = Extent()
            extent.minLat = minLat
            extent.maxLat = maxLat
            extent.minLon = minLon
            extent.maxLon = maxLon
            extent.minZoom = minZoom
            extent.maxZoom = maxZoom
            return extent
        }
    }
}
