/*
 * Reads the installed package's version code through the package manager on each call, narrowing
 * the long code to Int.
 */
package yo.core.options

import androidx.core.content.pm.PackageInfoCompat
import geometry.ContextHolder

/** The installed app's version. */
object AppVersion {
    fun getVersionCode(): Int {
        val context = ContextHolder.context
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info).toInt()
    }
}
