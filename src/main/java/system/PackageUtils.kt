/*
 * Reports whether an app is installed: the package manager returns its info, and
 * NameNotFoundException means it is not installed.
 */
package system

import android.content.Context
import android.content.pm.PackageManager

object PackageUtils {
    fun isInstalled(context: Context, packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
}
