package yo.lib.mp.model

import app.location.LocationInfoCache
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** The landscapes that the server offers for a location, and which of them the user was told about. */
object LocationLandscapeUtil {
    /** The location's landscapes that are new and that the user has not been told about yet. */
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String): List<LandscapeInfo> =
        findLandscapes(locationId).filter { it.isNew && !it.isNotified }

    /** Marks all the location's landscapes as told about, so they are not offered again. */
    @JvmStatic
    fun markAllLandscapesNotified(locationId: String) {
        for (info in findLandscapes(locationId)) {
            if (info.isNotified) continue
            info.isNotified = true
            info.apply()
        }
    }

    private fun findLandscapes(locationId: String): List<LandscapeInfo> {
        val info = LocationInfoCache.getOrThrow(locationId)
        if (!info.hasServer()) return emptyList()
        val items = info.getServer().getLandscapes() ?: return emptyList()
        return items.mapNotNull { LandscapeInfoCollection.getOrNull(it.id) }
    }
}
