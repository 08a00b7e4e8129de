/*
 * Holds depth settings for a landscape; each starts at a fixed default and is publicly readable
 * but set only through readJson.
 */
package yo.lib.mp.model.landscape

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement

class DepthInfo {
    var nearMeters: Float = NEAR_METERS
        private set
    var farMeters: Float = FAR_METERS
        private set
    var horizonMeters: Float = HORIZON_METERS
        private set

    var horizonStartDepth: Float = HORIZON_START_DEPTH
        private set

    var horizonGraphShiftX: Float = HORIZON_GRAPH_SHIFT_X
        private set

    /**
     * Each key missing from json falls back to its default rather than keeping the current value,
     * so a repeat call resets absent fields; for example, JSON with only farMeters 2000 gives near
     * 300, far 2000, horizon 0, start depth 1 and shift 5000.
     */
    fun readJson(json: JsonElement) {
        nearMeters = JsonHelper.getFloatOrDefault(json, "nearMeters", NEAR_METERS)
        farMeters = JsonHelper.getFloatOrDefault(json, "farMeters", FAR_METERS)
        horizonMeters = JsonHelper.getFloatOrDefault(json, "horizonMeters", HORIZON_METERS)
        horizonStartDepth = JsonHelper.getFloatOrDefault(json, "horizonStartDepth", HORIZON_START_DEPTH)
        horizonGraphShiftX = JsonHelper.getFloatOrDefault(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X)
    }

    companion object {
        private const val NEAR_METERS = 300f
        private const val FAR_METERS = 1500f
        private const val HORIZON_METERS = 0f
        private const val HORIZON_START_DEPTH = 1f
        private const val HORIZON_GRAPH_SHIFT_X = 5000f
    }
}
