package features

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import oc.AppHost

object PermissionChecker {
    /** Whether the app may read the device's location. */
    fun check(): Boolean = ContextCompat.checkSelfPermission(AppHost.context,
        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
