/*
 * Holds the server's answer to a block request: the success flag and an optional message, read
 * from JSON.
 */
package app.commento.model

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject

class BlockCommenterResponse(val success: Boolean, val message: String?) {
    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject) = BlockCommenterResponse(JsonHelper.getBoolean(json, "success"), JsonHelper.getString(json, "message"))
    }
}
