package credentials

import config.RadarSettings

/**
 * The account that the radar tile service signs in with: the one the radar screen was opened with
 * (RadarSettings, from the remote config), else the system properties "radar.login" and
 * "radar.password" of the run; without them the radar gets no sign-in.
 */
object ForecaCredentials {
    fun login(): String? = RadarSettings.login ?: System.getProperty("radar.login")

    fun password(): String? = RadarSettings.password ?: System.getProperty("radar.password")
}
