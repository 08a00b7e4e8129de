package yo.lib.mp.model.storage

/** The place where the landscapes that the user makes are kept. */
interface LandscapeStorageAccess {
    /** The place is chosen and may be written. */
    fun isInitialized(): Boolean
}
