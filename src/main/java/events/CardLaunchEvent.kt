package events

import parcel.ParcelableMap

/** A view model's request to start a screen for a result under [requestCode], with [args] as its extras. */
class CardLaunchEvent {
    var requestCode = 0
    var args: ParcelableMap? = null
}
