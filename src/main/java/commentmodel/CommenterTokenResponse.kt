package commentmodel

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject

/** A new commenter token, which sign-in then ties to an account. */
class CommenterTokenResponse(val token: String?) {
    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject) = CommenterTokenResponse(JsonHelper.getString(json, "commenterToken"))
    }
}
