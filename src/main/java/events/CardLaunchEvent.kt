package events

import parcel.ParcelableMap

/** A view model's request to start a screen for a result under [requestCode], with [args] as its extras. */
class CardLaunchEvent {
    var requestCode = 0
    /** What the request is, for a screen's own events. */
    var type = 0
    var args: ParcelableMap? = null
    /** The landscape the request is about, when there is one. */
    var landscapeId: String? = null

    fun copy(): CardLaunchEvent {
        val event = CardLaunchEvent()
        event.requestCode = requestCode
        event.type = type
        event.args = args
        event.landscapeId = landscapeId
        return event
    }
}
