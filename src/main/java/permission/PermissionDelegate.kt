package permission

import android.app.Activity
import app.storage.Permission
import app.storage.PermissionPolicy

/** Tells a view model whether the app holds a permission, by the app's permission policy. */
class PermissionDelegate(val activity: Activity, private val policy: PermissionPolicy) {
    fun isGranted(permission: Permission): Boolean = policy.isGranted(permission)
}
