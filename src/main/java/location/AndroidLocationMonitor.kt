package location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import app.localization.Localizer
import config.AppFlags
import geolocation.LocationData
import geolocation.LocationMonitorBase
import geolocation.LocationTask
import rs.core.RsError

/**
 * Watches the device's location through Android's own location manager, where Play services'
 * location is not available. Updates run between onStart and onStop, with the intervals and
 * distances of GoogleLocationMonitor: GPS in debug and high accuracy mode, else the network.
 */
class AndroidLocationMonitor(context: Context) : LocationMonitorBase() {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var updatesRunning = false
    private val listener = LocationListener { deliver(LocationData(it)) }

    private fun provider(): String =
        if (isDebugMode || isHighAccuracy) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    /** Without the permission, or without the provider, the error tells so and no update runs. */
    private fun startLocationUpdates() {
        val interval = if (isDebugMode) 0L else if (isHighAccuracy) 60000L else 300000L
        val distance = if (isDebugMode) 0f else if (isHighAccuracy) 100f else 500f
        try {
            if (!AppFlags.canRequestLocation()) throw SecurityException("no location permission")
            locationManager.requestLocationUpdates(provider(), interval, distance, listener, Looper.getMainLooper())
            updatesRunning = true
        } catch (e: RuntimeException) {
            // Told on a later turn of the main thread, as Play services' failure listener tells
            // it, so that the request which started the updates hears of it.
            Handler(Looper.getMainLooper()).post { postError(RsError("error", Localizer.translate("Permission required"))) }
        }
    }

    private fun stopLocationUpdates() {
        updatesRunning = false
        locationManager.removeUpdates(listener)
    }

    /** The provider's last known fix; null when none is known, an error without the permission. */
    override fun createLastLocationTask(): LocationTask {
        return object : LocationTask() {
            override fun doStart() {
                if (isCancelled) return
                val last = try {
                    if (!AppFlags.canRequestLocation()) throw SecurityException("no location permission")
                    locationManager.getLastKnownLocation(provider())
                } catch (e: RuntimeException) {
                    errorFinish(RsError("error", Localizer.translate("Error")))
                    return
                }
                finishWith(last?.let { LocationData(it) })
                done()
            }
        }
    }

    override fun onPause() {}

    /** Restarts only if updates were active, as GoogleLocationMonitor does. */
    override fun onResume() {
        if (updatesRunning) {
            stopLocationUpdates()
            startLocationUpdates()
        }
    }

    override fun onStart() = startLocationUpdates()

    override fun onStop() {
        if (updatesRunning) stopLocationUpdates()
    }

    init {
        isAvailable = locationManager.allProviders.isNotEmpty()
    }
}
