package appupdate

/**
 * What the store says about an update of the app: whether one is available, how far its install
 * has come, and which update types (flexible, immediate) it allows.
 */
interface AppUpdateInfo {
    val updateAvailability: Int
    val installStatus: Int

    fun isUpdateTypeAllowed(updateType: Int): Boolean
}
