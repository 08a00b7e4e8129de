package yo.lib.mp.model.storage

import android.os.Build
import yo.lib.mp.model.landscape.saf.LandscapeStorage

/** The storage of the user's own landscapes, set by the host at start. */
object YoStorage {
    private var landscapeStorageAccess: LandscapeStorageAccess? = null

    @JvmStatic
    fun getLandscapeStorageAccess(): LandscapeStorageAccess =
        checkNotNull(landscapeStorageAccess) { "Landscape storage is not set" }

    @JvmStatic
    fun setLandscapeStorageAccess(value: LandscapeStorageAccess) {
        landscapeStorageAccess = value
    }

    @JvmStatic
    fun getLandscapeStorage(): LandscapeStorage = getLandscapeStorageAccess() as LandscapeStorage

    /**
     * Under scoped storage (Android 10 and later) the user picks a folder for the landscapes through
     * the storage access framework.
     */
    @JvmStatic
    fun isSafAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
