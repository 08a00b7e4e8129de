package organizer

/** The create-landscape row changed; scrollTo brings it into view first. */
class CreateLandscapeEvent(@JvmField val scrollTo: Boolean) {
    /** The gallery and camera buttons of the row are shown highlighted. */
    @JvmField
    var showShowcase = false
}
