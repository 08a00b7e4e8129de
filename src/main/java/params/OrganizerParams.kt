/*
 * Turns organizer arguments into a ParcelableMap and back, keyed by the property names, and
 * compares them by value.
 */
package params

import parcel.ParcelableMap

/**
 * What the organizer is opened with: the landscape to show selected, and the location it is
 * chosen for.
 */
class OrganizerParams(
    @JvmField val selectedLandscapeId: String?,
    @JvmField val locationId: String?,
    @JvmField val isGeoLocation: Boolean,
) {
    /**
     * Null ids are stored as null entries, so all three keys are present in the map.
     */
    fun toMap(): ParcelableMap {
        val map = ParcelableMap()
        map.putString("selectedLandscapeId", selectedLandscapeId)
        map.putString("locationId", locationId)
        map.putBoolean("isGeoLocation", isGeoLocation)
        return map
    }

    override fun equals(other: Any?): Boolean = other is OrganizerParams &&
        other.selectedLandscapeId == selectedLandscapeId && other.locationId == locationId && other.isGeoLocation == isGeoLocation

    /**
     * isGeoLocation is left out of the hash, so params differing only in it share a hash yet stay
     * unequal.
     */
    override fun hashCode(): Int = (selectedLandscapeId?.hashCode() ?: 0) * 31 + (locationId?.hashCode() ?: 0)

    companion object {
        // A map without isGeoLocation reads it as false.
        @JvmStatic
        fun fromMap(map: ParcelableMap): OrganizerParams = OrganizerParams(
            map.getString("selectedLandscapeId"),
            map.getString("locationId"),
            map.getBoolean("isGeoLocation"),
        )
    }
}
