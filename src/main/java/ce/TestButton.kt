package ce

import parcel.ParcelableMap
import viewmodel.LandscapeViewItem

/** The arguments of the landscape card screen for one landscape, seen from one location. */
object TestButton {
    fun buildArgs(locationId: String, isGeoLocation: Boolean, item: LandscapeViewItem): ParcelableMap {
        val args = ParcelableMap()
        args.putString("locationId", locationId)
        args.putBoolean("isGeoLocation", isGeoLocation)
        args.putString("landscapeId", item.landscapeId)
        args.putString("item", item.toJson())
        return args
    }
}
