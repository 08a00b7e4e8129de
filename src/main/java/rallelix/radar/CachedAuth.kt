package rallelix.radar

import yo.lib.mp.model.radar.AuthenticationData

/** Hands the web client an authentication result to use instead of logging in. */
interface CachedAuth {
    fun getAuthData(): AuthenticationData?
}
