package app.commento.model

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject

/** The server's answer to a call that returns nothing else: success, or an error message. */
class CallbackResponse(val success: Boolean, val message: String?) {
    val errorMessage: String?
        get() = message

    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject) = CallbackResponse(JsonHelper.getBoolean(json, "success"), JsonHelper.getString(json, "message"))
    }
}
