/*
 * Gives the server host by delegating to the app configuration's domain.
 */
package config

object AppComponents {
    fun getServerHost(): String = app.config.AppComponents.domain()
}
