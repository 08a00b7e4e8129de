/*
 * Parses a server response down to its versionTimestamp, the only field kept from it.
 */
package yo.lib.mp.model.landscape.showcase

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement

class ServerShowcaseVersionModel {
    var versionTimestamp: String? = null

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseVersionModel {
            val versionTimestamp = JsonHelper.getString(json, "versionTimestamp")
            val model = ServerShowcaseVersionModel()
            model.versionTimestamp = versionTimestamp
            return model
        }
    }
}
