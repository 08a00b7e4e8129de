/*
 * Keeps a bearer token for the radar tile service and fetches tiles with it. fetchTile checks the
 * token stored on the shared radar model, calls the synchronized ensureAuth when that token is not
 * valid, then passes the header to the web client. refreshAuth reuses its own cached token until
 * expiresIn seconds have passed since it was stamped; otherwise it logs in with the stored
 * credentials and publishes the new data to the model.
 */
package rallelix.radar

import app.logging.Logger
import app.reporting.Analytics
import credentials.ForecaCredentials
import geometry.DebugFlags
import geometry.Platform
import kotlinx.serialization.SerializationException
import rs.core.severe
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData

class RadarAuthenticator(private val webClient: RallelixWebClient) {

    companion object

    private var authData: AuthenticationData? = null

    private fun isAuthValid(): Boolean {
        authData?.let { data ->
            // expiresIn is in seconds
            val timePassed = (Platform.currentTimeMillis() - data.timestamp) / 1000
            return timePassed < data.expiresIn
        }
        return false
    }

    private fun refreshAuth(): Boolean {
        if (authData != null && isAuthValid()) {
            return true
        }
        authData = null

        // checkNotNull throws when credentials are missing; ensureAuth catches that and returns
        // false.
        val user = checkNotNull(ForecaCredentials.login())
        val password = checkNotNull(ForecaCredentials.password())

        val auth = webClient.authenticate(user, password)
        sendAnalyticsEvent("auth")
        Logger.logVerbose("YoRadar::RallelixWebClient", "authenticate: success=${auth != null}")

        if (auth != null) {
            auth.timestamp = Platform.currentTimeMillis()
            auth.authHeaderValue = "Bearer ${auth.accessToken}"
            authData = auth

            YoModel.radar.authenticationData = auth
            return true
        }

        return false
    }

    private fun sendAnalyticsEvent(action: String) {
        Analytics.trackEvent("radar_rallelix", mapOf("action" to action))
    }

    fun fetchTile(x: Int, y: Int, z: Int, id: Int, time: String) : ByteArray? {
        if (!YoModel.radar.isAuthenticationDatValid()) {
            if (!ensureAuth()) {
                return null
            }
        }

        // Read from the model again, since ensureAuth may just have replaced it.
        val authHeader = YoModel.radar.authenticationData?.authHeaderValue ?: return null
        return try {
            val data = webClient.getTile(z, x, y, time, id, authHeader)
            sendAnalyticsEvent("tile")
            data
        } catch (e: Exception) {
            severe(e)
            null
        }
    }

    @Synchronized
    fun ensureAuth(): Boolean {
        try {
            return refreshAuth()
        } catch (e: SerializationException) {
            // In debug builds a malformed auth response crashes instead of only being reported.
            if (DebugFlags.isDebug) throw IllegalStateException(e)
            severe(e)
        } catch (e: Exception) {
            severe(e)
        }

        return false
    }
}
