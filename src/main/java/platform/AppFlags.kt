package platform

import android.content.pm.PackageManager
import app.platform.DeviceInfo
import geometry.ContextHolder

object AppFlags {
    /** The weather updater's check for runaway update loops, for debugging only. */
    fun isInfiniteLoopCheck(): Boolean = false

    fun infiniteLoopLimit(): Int = 100

    fun isGeoLocationSupported(): Boolean =
        ContextHolder.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    fun openUrl(url: String) {
        DeviceInfo.openUrl(url)
    }
}
