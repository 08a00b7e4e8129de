package landscape.eraser

/** Tells whether a landscape is stored. */
interface LandscapeStore {
    fun hasLandscape(landscapeName: String): Boolean
}
