package overlay

import app.location.LocationInfo

/** Where a location is, as the radar's sources cover it. */
enum class LocationCategory {
    UNITED_STATES, OTHER
}

object LocationCategoryResolver {
    fun resolve(info: LocationInfo): LocationCategory =
        if (info.getCountryId().equals("us", ignoreCase = true)) LocationCategory.UNITED_STATES else LocationCategory.OTHER
}

/** The radar images' source: the national weather service's radar (api 0) or the radar server's own (api 1). */
enum class TileSource {
    NWS_RADAR, RADAR_SERVER
}
