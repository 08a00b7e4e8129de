/*
 * Checks, at the moment of the call, whether the app holds a runtime permission, by comparing
 * ContextCompat's answer with PackageManager's granted value.
 */
package app.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object Permissions {
    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
