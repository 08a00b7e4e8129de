package system

import android.Manifest

/** The system permissions that stand for the app's location permission. */
object LocationPermissions {
    fun getPermissions(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
