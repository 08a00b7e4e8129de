package uistate

import parcel.ParcelableMap

/**
 * An action the organizer asks its view to run by [requestCode]: camera (2), photo capture (3),
 * gallery (4), editors (6, 7, 9), an external uri (10), document pickers (11-13) and the
 * landscape card (16).
 */
class PhotoEditorRequest(@JvmField val requestCode: Int) {
    @JvmField
    var args: ParcelableMap? = null
    @JvmField
    var uri: String? = null
}
