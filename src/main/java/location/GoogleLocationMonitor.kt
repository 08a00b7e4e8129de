/*
 * Feeds the location monitor base from the Google Play services fused location client. Continuous
 * updates arrive through a LocationCallback that delivers the newest fix of each batch, and a
 * one-shot task reads the cached last location. updatesRunning pairs starts with stops, and each
 * throws when called in the wrong state, so onStart must not be repeated without an onStop in
 * between. Availability is set at construction from the Play services status, and any request
 * failure posts a permission error.
 */
package location

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import app.localization.Localizer
import geolocation.LocationData
import geolocation.LocationMonitorBase
import geolocation.LocationTask
import geometry.DebugFlags
import config.AppFlags
import app.time.TimeUtils
import app.logging.Logger as Log
import rs.core.RsError
import java.util.Date

class GoogleLocationMonitor(private val context: Context) : LocationMonitorBase() {
    private val fusedClient: FusedLocationProviderClient
    private var updatesRunning = false
    /**
     * Non-null only between a start and a stop; stop skips removeLocationUpdates when it is null.
     */
    private var locationTask: Task<Void>? = null
    private val locationCallback: LocationCallback
    private val failureListener: OnFailureListener

    /**
     * Rebuilding the request picks up any change to isDebugMode or isHighAccuracy since the last
     * start.
     */
    private fun restartLocationUpdates() {
        if (updatesRunning) {
            stopLocationUpdates()
        }
        val r = this.createLocationRequest()
        this.startLocationUpdates(r)
    }

    private fun startLocationUpdates(locationRequest: LocationRequest) {
        if (updatesRunning) {
            throw IllegalStateException("location updates already running")
        }
        updatesRunning = true
        // Callbacks run on the main looper, so deliver is called on the main thread.
        locationTask = fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        val task = locationTask
        task?.addOnFailureListener(failureListener)
    }

    private fun stopLocationUpdates() {
        if (!updatesRunning) {
            throw IllegalStateException("location updates are not running")
        }
        updatesRunning = false
        if (locationTask != null) {
            fusedClient.removeLocationUpdates(locationCallback)
            locationTask = null
        }
    }

    /**
     * Chooses one of three profiles. Debug asks for fixes as fast as possible, with high accuracy
     * and no distance threshold. High accuracy asks every 60 s, at most every 30 s, after 100 m of
     * movement. Otherwise balanced power asks every 300 s, at most every 120 s, after 500 m.
     */
    private fun createLocationRequest(): LocationRequest {
        val request = LocationRequest.create()
        var f = 0f // displacement
        val interval: Long
        val fastestInterval: Long // min
        val priority : Int

        // fastest. most power. most accurate.
        if (isDebugMode) {
            interval = 0L
            fastestInterval = 0L
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            f = 0f
        } else {
            if (isHighAccuracy) {
                interval = 60000L
                fastestInterval = 30000L
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                f = 100.0f
            } else {
                // for more saving the battery
                interval = 300000L
                fastestInterval = 120000L
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                f = 500.0f
            }
        }
        request.priority = priority
        if (debugLogging) {
            Log.debug("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + interval + ", minDistanceMeters=" + f + ", priority=" + priority)
        }
        request.setInterval(interval)
        request.fastestInterval = fastestInterval
        request.smallestDisplacement = f
        return request
    }

    /**
     * Builds a one-shot task that reads the client's cached last location instead of waiting for a
     * new fix.
     */
    override fun createLastLocationTask(): LocationTask {
        return object : LocationTask() {
            override fun doStart() {
                if (isCancelled) {
                    return
                }
                // When the app flag forbids location requests, the task fails with a translated
                // error and the client is never queried.
                if (!AppFlags.canRequestLocation()) {
                    val a = this
                    val s = Localizer.translate("Error")
                    a.errorFinish(RsError("error", s))
                    return
                }
                val task = this@GoogleLocationMonitor.fusedClient.lastLocation
                val a = this
                task.addOnCompleteListener { task -> handleLastLocationResult(a, task) }
            }

            private fun handleLastLocationResult(a: LocationTask, all: Task<Location>) {
                if (!all.isSuccessful) {
                    val s = Localizer.translate("Error")
                    a.errorFinish(RsError("error", s))
                    return
                }

                // A successful task may still hold no location, for example when no fix is cached;
                // the task then finishes with null data rather than an error.
                var data: LocationData? = null
                val loc = all.result
                if (loc != null) {
                    data = LocationData(loc)
                }
                a.finishWith(data)
                a.done()
            }
        }
    }

    override fun onPause() {}

    override fun onResume() {
        // Only running updates are restarted, so a stopped monitor stays stopped across a resume.
        if (updatesRunning) {
            restartLocationUpdates()
        }
    }

    override fun onStart() {
        // Unguarded: calling onStart while updates run throws IllegalStateException from
        // startLocationUpdates.
        startLocationUpdates(createLocationRequest())
    }

    override fun onStop() {
        // The guard makes onStop a no-op when nothing is running, so it may be called more than
        // once.
        if (updatesRunning) {
            stopLocationUpdates()
        }
    }

    init {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val result = googleApiAvailability.isGooglePlayServicesAvailable(context)
        var z = false

        // Status 0 (SUCCESS) or 2 marks the monitor available, and every other status leaves it
        // unavailable, though the client is still created below.
        if (result == 0 || result == 2 /* SERVICE_VERSION_UPDATE_REQUIRED 2 */) {
            z = true
        }
        this.isAvailable = z
        this.fusedClient = LocationServices.getFusedLocationProviderClient(context)

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val locations = result.locations
                if (debugLogging) {
                    Log.debug("Locations fix available, size=" + locations.size)
                }
                for (loc in locations) {
                    if (debugLogging) {
                        Log.debug("location, " + loc.latitude + ", " + loc.longitude + ", accuracy=" + loc.accuracy + ", provider=" + loc.provider + ", time=" + TimeUtils.format(loc.time))
                    }
                }
                // Each location of the batch is only logged. The batch's last location is the one
                // delivered, and null is delivered when it is absent.
                val bestLocation = result.getLastLocation()
                if (debugLogging) {
                    Log.debug("GeoLocationManager.onLocationChanged()")
                    Log.debug("bestLocation: " + (bestLocation?.latitude) + ", " + (bestLocation?.longitude) +
                            ", accuracy=" + (bestLocation?.accuracy) + ", time=" + (bestLocation?.time?.let { Date(it) }))
                }
                val data: LocationData? = if (bestLocation != null) LocationData(bestLocation) else null
                deliver(data)
            }
        }

        // Every failure, whether an API exception or not, posts the same translated "Permission
        // required" error; only the logged message differs.
        failureListener = OnFailureListener { e: Exception ->
            if (e is ApiException) {
                DebugFlags.log("onFailureLocationUpdates, ApiException", e.statusMessage)
            } else {
                DebugFlags.log("onFailureLocationUpdates", e.message)
            }
            val s = Localizer.translate("Permission required")
            postError(RsError("error", s))
        }
    }
}
