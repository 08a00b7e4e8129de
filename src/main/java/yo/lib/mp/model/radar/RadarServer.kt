/*
 * Builds radar server URLs from a base URL, one for token authorization and one for the
 * capabilities listing. Both builders add a single slash when needed and then append a path. The
 * auth URL also carries the user and password as URL-encoded query parameters.
 */
package yo.lib.mp.model.radar

import app.reporting.Crashlytics as CrashReporter
import java.net.URLEncoder

object RadarServer {
    const val authorizationHeader = "Authorization"

    private const val authPath = "authorize/token"
    private const val capabilitiesPath = "api/v1/capabilities"

    /**
     * This calls last(), which throws on an empty builder, so a non-empty base must already be
     * appended.
     */
    private fun appendIfMissing(sb: StringBuilder, c: Char) {
        if (sb.last() != c) sb.append(c)
    }

    private fun encodeParam(s: String): String = URLEncoder.encode(s, "UTF-8")

    fun buildAuthUrl(baseUrl: String, user: String, password: String): String {
        check(baseUrl.isNotEmpty())
        val sb = StringBuilder()
        sb.append(baseUrl)
        if (sb.isEmpty()) {
            CrashReporter.setCustomValue("baseUrl", baseUrl)
            throw IllegalStateException("buffer is empty")
        }
        appendIfMissing(sb, '/')
        sb.append(authPath)
        appendIfMissing(sb, '?')
        sb.append("user=").append(encodeParam(user))
        appendIfMissing(sb, '&')
        sb.append("password=").append(encodeParam(password))
        return sb.toString()
    }

    /**
     * Unlike buildAuthUrl, this does not check for an empty baseUrl, and an empty value makes
     * appendIfMissing throw.
     */
    fun buildCapabilitiesUrl(baseUrl: String): String {
        val sb = StringBuilder()
        sb.append(baseUrl)
        appendIfMissing(sb, '/')
        sb.append(capabilitiesPath)
        return sb.toString()
    }
}
