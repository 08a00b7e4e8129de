package events

import parcel.ParcelableMap

/** An activity result for a view model: the extras of the result intent are [data]. */
class ActivityResultData(val requestCode: Int, val resultCode: Int) {
    var data = ParcelableMap()
    var uri: String? = null
}
