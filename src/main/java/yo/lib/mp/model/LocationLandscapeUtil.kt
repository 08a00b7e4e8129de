package yo.lib.mp.model

import app.location.LocationInfoCache
import app.location.ServerLocationInfo.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

/** The landscapes that the server offers for a location, and which of them the user was told about. */
object LocationLandscapeUtil {
    /** The location's landscapes that the server marked new and that the user has not been told about. */
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String): List<LandscapeItem> =
        findItems(locationId).filter { it.isNew && LandscapeInfoCollection.getOrNull(landscapeId(it))?.isNotified != true }

    /** Marks all the location's landscapes as told about, so they are not offered again. */
    @JvmStatic
    fun markAllLandscapesNotified(locationId: String) {
        for (item in findItems(locationId)) {
            item.isNew = false
            val info = LandscapeInfoCollection.getOrNull(landscapeId(item)) ?: continue
            if (info.isNotified) continue
            info.isNotified = true
            info.apply()
        }
    }

    private fun landscapeId(item: LandscapeItem) = LandscapeServer.resolveFenneRenId(item.id)

    private fun findItems(locationId: String): List<LandscapeItem> {
        val info = LocationInfoCache.getOrThrow(locationId)
        if (!info.hasServer()) return emptyList()
        return info.getServer().getLandscapes()?.asList() ?: emptyList()
    }
}
