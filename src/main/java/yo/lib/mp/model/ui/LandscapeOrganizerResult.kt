package yo.lib.mp.model.ui

/**
 * How the landscape organizer ended: resultCode 10 when a landscape was chosen, 11 when it was
 * cancelled; whether landscapes were changed (so that an open organizer is stale), and whether the
 * gallery and camera buttons were discovered.
 */
class LandscapeOrganizerResult(var resultCode: Int) {
    var selectedLandscapeId: String? = null
    var isLandscapeModified = false
    var isInvalidated = false
    var isGalleryAndCameraButtonsDiscovery = false
    /** The surprise picked for the selected landscape, played once it shows; null when none. */
    var surpriseId: String? = null
}
