package app.location

import yo.lib.mp.model.YoModel

object LocationUtils {
    /** The geonames id of the United States: the first segment of the path of a US location. */
    const val US_COUNTRY_ID = "6252001"

    /** The radar covers the United States while the remote config enables it there. */
    fun isInRadarCountry(countryId: String?): Boolean =
        countryId == US_COUNTRY_ID && YoModel.remoteConfig.getBoolean("rallelix_radar_us_enabled")

    /** Whether the radar covers the location, so its map is a rain radar. */
    fun isValid(locationId: String?): Boolean {
        val info = LocationInfoCache.find(locationId) ?: return false
        return isInRadarCountry(info.getCountryId())
    }
}
