/*
 * Holds a location id that is read from and written to a JSON object under the key "locationId".
 * The dispatcher thread is checked on every set or write, but not during readFromJson.
 */
package app.location

import app.json.upload.JsonHelper
import geometry.Platform
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class LocationIdHolder() {
    // True while reading json, so the thread check is skipped
    private var loaded = false
    
    var locationId: String? = null
        set(value) {
            field = value
            ensureLoaded()
        }
    
    private fun ensureLoaded() {
        if (loaded) {
            return
        }
        Platform.dispatcher().checkThread()
    }
    
    /**
     * A null parent leaves the id untouched and returns false.
     */
    fun readFromJson(parent: JsonObject?): Boolean {
        if (parent == null) {
            return false
        }
        loaded = true
        ensureLoaded()
        locationId = JsonHelper.getString(parent, "locationId")
        loaded = false
        return true
    }
    
    fun writeToJson(parent: MutableMap<String, JsonElement>) {
        ensureLoaded()
        JsonHelper.putString(parent, "locationId", locationId)
    }
}
