package yo.lib.mp.model.radar

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement

/**
 * A bearer token of the radar server, as its authorize call answers it, with the local time it
 * was received (timestamp, millis) and how long it holds (expiresIn, seconds).
 */
class AuthenticationData {
    var accessToken: String? = null
    var expiresIn: Long = 0
    var timestamp: Long = 0
    var authHeaderValue: String? = null

    companion object {
        /** Null when the answer carries no token. */
        fun parseJson(json: JsonElement): AuthenticationData? {
            val token = JsonHelper.getString(json, "access_token") ?: return null
            val data = AuthenticationData()
            data.accessToken = token
            data.expiresIn = JsonHelper.getLongOrDefault(json, "expires_in", 0L)
            return data
        }
    }
}
