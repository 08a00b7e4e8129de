package app.config

import yo.core.options.AppPreferences

/** The servers of the app and the parts of the screen that depend on them. */
object AppComponents {
    /** The default when neither the user nor the downloaded ru config has chosen a domain. */
    const val DEFAULT_DOMAIN = "weatherapp.example"

    /** The root domain of the app's servers: the user's choice, else the ru config's, else the default. */
    fun domain(): String = AppPreferences.userRootDomain ?: AppPreferences.rootDomain ?: DEFAULT_DOMAIN

    fun isAlertButtonAvailable(): Boolean = true

    fun isRadarAvailable(): Boolean = true
}
