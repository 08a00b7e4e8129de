package app.storage

import android.content.pm.PackageManager
import config.AppFlags

/**
 * Asks Android whether the app holds the location permission (either of its system permissions);
 * the storage is granted, as DefaultPermissionPolicy grants it.
 */
class AndroidPermissionPolicy : PermissionPolicy() {
    override fun isGranted(permission: Permission): Boolean =
        permission != Permission.LOCATION || AppFlags.canRequestLocation()

    override fun isDenied(permission: Permission): Boolean = !isGranted(permission)

    override fun createPermissionSet(): PermissionSet = object : PermissionSet() {
        override fun isGranted(flags: IntArray): Boolean = flags.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
