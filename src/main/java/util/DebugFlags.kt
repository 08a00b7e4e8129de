package util

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import geometry.ContextHolder

object DebugFlags {
    /** Back on TV leaves the app instead of going back to live. */
    var exitOnBack = false

    /** Skipping the check for an installed free edition: never in a release build. */
    var skipFreeAppCheck = false

    @JvmStatic
    fun matches(value: String?, expected: String?): Boolean = value == expected

    @JvmStatic
    fun check(value: Any?, message: String) {
        checkNotNull(value) { message }
    }

    @JvmStatic
    fun getVersionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    /** Density-independent pixels to pixels. */
    fun dp(value: Int): Int = Math.round(value * ContextHolder.context.resources.displayMetrics.density)
}
