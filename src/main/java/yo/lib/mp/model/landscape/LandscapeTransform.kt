/*
 * Keeps a landscape's scale and pan and carries them to and from JSON as three flat float keys
 * (scale, panX, panY). fromJson and writeJson are the two ends, and assign or the copy constructor
 * copies one transform into another.
 */
package yo.lib.mp.model.landscape

import app.json.upload.JsonHelper
import app.math.Vector2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** How a landscape is scaled and moved in its view. */
class LandscapeTransform() {
    var scale = 1f
    var pan = Vector2(0f, 0f)
        private set

    constructor(source: LandscapeTransform) : this() {
        assign(source)
    }

    /**
     * Builds a new Vector2 from the coordinates, so later changes to the caller's vector don't
     * move this pan.
     */
    fun setPan(value: Vector2) {
        pan = Vector2(value.x, value.y)
    }

    fun assign(source: LandscapeTransform) {
        scale = source.scale
        setPan(source.pan)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putFloat(parent, "scale", scale)
        JsonHelper.putFloat(parent, "panX", pan.x)
        JsonHelper.putFloat(parent, "panY", pan.y)
    }

    companion object {
        fun fromJson(json: JsonObject): LandscapeTransform {
            val t = LandscapeTransform()
            t.scale = JsonHelper.getFloatOrDefault(json, "scale", 1f)
            t.pan = Vector2(JsonHelper.getFloatOrDefault(json, "panX", 0f), JsonHelper.getFloatOrDefault(json, "panY", 0f))
            return t
        }
    }
}
