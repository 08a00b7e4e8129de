package app.commento.model

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject

/** Where a comment stands: the hex of its parent, "root" for a root comment. */
class RequestContextResponse(val success: Boolean, val parentHex: String?) {
    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject) = RequestContextResponse(JsonHelper.getBoolean(json, "success"), JsonHelper.getString(json, "parentHex"))
    }
}
