/*
 * Packs a location id, a geo-location flag and a category item (as JSON) into a ParcelableMap
 * under fixed keys.
 */
package landscape.category

import viewmodel.CategoryViewItem
import parcel.ParcelableMap

object CategoryArgsFactory {
    fun createArgs(locationId: String, isGeoLocation: Boolean, categoryItem: CategoryViewItem): ParcelableMap {
        val args = ParcelableMap()
        args.putString("locationId", locationId)
        args.putBoolean("isGeoLocation", isGeoLocation)
        args.putString("categoryItem", categoryItem.toJson())
        return args
    }
}
