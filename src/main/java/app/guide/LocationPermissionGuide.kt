/*
 * shouldShow answers true only while the seen key is unmarked, geolocation is enabled and neither
 * coarse nor fine location is granted; granting either one makes it false. doLaunch marks the key
 * before asking, so the guide is not offered again even when no answer comes, then requests both
 * permissions through the main fragment and completes on the callback.
 */
package app.guide

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.tutorial.TimedLaunchGuide
import permission.PermissionCallback
import yo.core.options.UiSchemeController
import yo.lib.mp.model.YoModel

/**
 * Asks once for the device's location when the app follows the geolocation but may not read it;
 * the guide completes when the answer comes back.
 */
class LocationPermissionGuide(host: AndroidGuideController) : TimedLaunchGuide(host) {
    override fun doLaunch() {
        UiSchemeController.markShown(SEEN_KEY)
        // The host must be an AndroidGuideController; any other host fails this cast.
        val fragment = (host as AndroidGuideController).mainFragment
        fragment.permissionUiController.request(REQUEST_CODE, PERMISSIONS, PermissionCallback { complete() })
    }

    companion object {
        private const val SEEN_KEY = "locationPermission"
        private const val REQUEST_CODE = 3
        private val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

        fun shouldShow(context: Context): Boolean {
            if (UiSchemeController.isShown(SEEN_KEY)) return false
            if (!YoModel.locationManager.isGeoLocationEnabled()) return false
            return PERMISSIONS.none { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        }
    }
}
