/*
 * Holds the ids of the bundled landscapes, the list exposed as IDS, a one-step legacy id
 * remapping, and helpers that test for the native prefix and strip it.
 */
package yo.lib.mp.model.landscape

import geometry.DebugFlags

object NativeLandscapeIds {
    const val NATIVE_ID_PREFIX = "com.yowindow."

    const val ID_LANDSCAPE_ORIENTAL = NATIVE_ID_PREFIX + "oriental"
    const val ID_LANDSCAPE_AMERICANA = NATIVE_ID_PREFIX + "americana"
    const val ID_LANDSCAPE_VILLAGE = NATIVE_ID_PREFIX + "village2"
    const val ID_LANDSCAPE_OCEAN = NATIVE_ID_PREFIX + "ocean"
    const val ID_LANDSCAPE_STATION = NATIVE_ID_PREFIX + "station"
    const val ID_LANDSCAPE_TOWN = NATIVE_ID_PREFIX + "town"
    const val ID_LANDSCAPE_VALLEY = NATIVE_ID_PREFIX + "valley"
    const val ID_LANDSCAPE_AIRPORT = NATIVE_ID_PREFIX + "airport"
    const val ID_LANDSCAPE_SKY = NATIVE_ID_PREFIX + "sky"
    const val ID_LANDSCAPE_SEASIDE = NATIVE_ID_PREFIX + "seaside"

    const val ID_LANDSCAPE_CLASSIC = NATIVE_ID_PREFIX + "village"

    /**
     * Looked up once, not followed as a chain: "com.yowindow.village2" becomes
     * "com.yowindow.village", and that id maps to "com.yowindow.classic" only when it is passed in
     * directly.
     */
    private val legacyMap = mapOf(
        ID_LANDSCAPE_CLASSIC to "com.yowindow.classic",
        ID_LANDSCAPE_VILLAGE to ID_LANDSCAPE_CLASSIC
    )

    private val releaseIds = arrayOf(
        ID_LANDSCAPE_CLASSIC,
        ID_LANDSCAPE_VILLAGE,
        ID_LANDSCAPE_OCEAN,
        ID_LANDSCAPE_STATION,
        ID_LANDSCAPE_TOWN,
        ID_LANDSCAPE_VALLEY,
        ID_LANDSCAPE_AIRPORT,
        ID_LANDSCAPE_SKY,
        ID_LANDSCAPE_SEASIDE,
        ID_LANDSCAPE_AMERICANA,
        ID_LANDSCAPE_ORIENTAL,
    )

    @JvmField
    val IDS: Array<String> = if (DebugFlags.isMockEnabled) {
        ArrayList<String>().apply {
            addAll(releaseIds)
        }.toTypedArray()
    } else {
        releaseIds.copyOf()
    }

    @JvmStatic
    fun findShortId(fullId: String): String {
        // Throws when the prefix is absent. The substring assumes the prefix is at the start:
        // "com.yowindow.ocean" gives "ocean".
        if (fullId.indexOf(NATIVE_ID_PREFIX) == -1) {
            throw RuntimeException("fullId must start with native landscape prefix")
        }
        return fullId.substring(NATIVE_ID_PREFIX.length)
    }

    @JvmStatic
    fun isNative(id: String?): Boolean {
        // Unlike findShortId, the prefix must be at index 0, and a null id is not native.
        return id != null && id.indexOf(NATIVE_ID_PREFIX) == 0
    }

    fun oldIdToNewId(landscapeId: String): String {
        // Ids not in legacyMap are returned unchanged.
        return legacyMap[landscapeId] ?: landscapeId
    }
}
