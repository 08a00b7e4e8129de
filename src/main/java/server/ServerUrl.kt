package server

import app.net.Domains
import java.util.Locale

/**
 * Urls of the location server.
 */
object ServerUrl {
    val apiVersion = 2

    /** The location request url up to its first parameter; callers append "&name=value" pairs. */
    fun createUrlBuilder(): StringBuilder =
        StringBuilder(Domains.scheme() + "api." + ServerConfig.getDomain() + "/location?v=" + apiVersion)

    /** The parameters that every location request carries. */
    fun commonParams(): String = "&lang=" + Locale.getDefault().language
}
