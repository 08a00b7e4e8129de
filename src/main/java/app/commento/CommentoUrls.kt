/*
 * Builds the URLs and headers used to reach a Commento service on a subdomain of the app's domain.
 * Most API endpoints share one base made of Domains.scheme(), "commento.", AppComponents.domain()
 * and "/api/", with a fixed path appended. The login helpers add the tokens as query parameters.
 * originHeaders() and landscapeOriginUrl() instead point at the "landscape." host of the same
 * domain.
 */
package app.commento

import app.config.AppComponents
import app.net.Domains

object CommentoUrls {
    private val JSON_MEDIA_TYPE = "application/json"
    private val ORIGIN_HEADER = "Origin"

    /**
     * The base is recomputed on every call, so a later change in scheme or domain shows up in each
     * URL built afterwards; for example banUrl() yields scheme + "commento." + domain +
     * "/api/commenter/ban".
     */
    private fun apiBaseUrl() = Domains.scheme() + "commento." + AppComponents.domain() + "/api/"
    private fun yowindowCallbackUrl() = apiBaseUrl() + "oauth/sampleapp/callback"
    private fun huaweiCallbackUrl() = apiBaseUrl() + "oauth/sampleapp/huawei_callback"

    /**
     * Each call returns a new map holding only the Origin entry.
     */
    fun originHeaders(): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        headers[ORIGIN_HEADER] = landscapeOriginUrl()
        return headers
    }

    /**
     * The tokens are joined into the query string exactly as passed.
     */
    fun googleLoginUrl(commenterToken: String, googleAccessToken: String): String {
        return yowindowCallbackUrl() + "?commenterToken=" + commenterToken + "&googleAccessToken=" + googleAccessToken
    }

    fun huaweiLoginUrl(commenterToken: String, huaweiIdToken: String): String {
        return huaweiCallbackUrl() + "?commenterToken=" + commenterToken + "&idToken=" + huaweiIdToken
    }

    /**
     * Returns a relative path with no scheme or host, unlike the other builders.
     */
    fun landscapeLink(shortLandscapeId: String): String {
        return "/l/" + shortLandscapeId
    }

    fun banUrl(): String {
        return apiBaseUrl() + "commenter/ban"
    }

    fun bannedUrl(): String {
        return apiBaseUrl() + "commenter/banned"
    }

    fun newTokenUrl(): String {
        return apiBaseUrl() + "commenter/token/new"
    }

    fun landscapeOriginUrl(): String {
        return "http://landscape." + AppComponents.domain()
    }

    fun rootListUrl(): String {
        return apiBaseUrl() + "comment/rootlist"
    }

    fun selfUrl(): String {
        return apiBaseUrl() + "commenter/self"
    }

    fun unbanUrl(): String {
        return apiBaseUrl() + "commenter/unban"
    }

    fun updateNameUrl(): String {
        return apiBaseUrl() + "commenter/update-name"
    }
}
