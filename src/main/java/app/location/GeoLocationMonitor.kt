/*
 * Tracks position fixes from a pluggable location service and decides when a fix has moved far
 * enough to need new location info. It passes results to GeoLocationRequestTask listeners. Fixes
 * enter through locationHandler into onLocationChange, which either starts a download on the
 * manager's infoDownloader or replays lastLocationInfo. A finished download returns through
 * onLocationInfoKnown, which updates the persisted lastGeoLocation, the visited history and the
 * listeners. setLocationService must run before anything that reaches getLocationService, or that
 * call throws.
 */
package app.location

import app.location.LocationInfoCache as LocationStore
import app.forecast.TaskFactory
import app.location.LocationIds as LocationIdUtil
import app.json.upload.getString
import app.json.upload.setString
import components.AppComponents
import distribution.Store
import geolocation.LocationData
import geolocation.LocationMonitorBase
import geolocation.LocationTask
import geomath.Bootstrap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import options.AppFlags
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.log
import app.time.TimeUtils

class GeoLocationMonitor(private val locationManager: LocationManager)  {
    val locationChangedEvent = EventSignal<LocationData?>()
    private var started = false
    private var locationService: LocationMonitorBase? = null
    private var androidLocationRequestTask: LocationTask? = null
    /**
     * Counts addMonitoringRequest calls not yet matched by stopMonitoring; a nonzero count keeps
     * the service monitoring even with no listeners.
     */
    private var monitoringRequestCount = 0
    var lastLocationInfo: LocationInfo? = null
        private set
    /**
     * Location ids ordered oldest to newest, capped at 50 by onLocationInfoKnown and persisted
     * through fillVisitedJson and readVisitedLocations.
     */
    val visitedLocations = ArrayList<String>()
    private var listeners = ArrayList<GeoLocationRequestTask>()
    /**
     * The three handlers are kept as fields so setLocationService can remove the same references
     * it added; a null fix makes locationHandler throw.
     */
    private val locationHandler: (LocationData?) -> Unit = { onLocationChange(checkNotNull(it)) }
    private val errorHandler: (RsError?) -> Unit = { notifyError(it) }
    private val androidRequestHandler: () -> Unit = { locationManager.onAndroidLocationRequest() }

    /**
     * Starts a one-off request task; when it finishes, the field is cleared and updateMonitoring
     * decides whether continuous monitoring runs. A null task from createRequestTask leaves the
     * field null and starts nothing.
     */
    private fun startAndroidLocationRequest() {
        check(androidLocationRequestTask == null) {
            "androidLocationRequestTask is already running"
        }
        val task = getLocationService().createRequestTask()
        androidLocationRequestTask = task
        if (task != null) {
            task.onFinishSignal.addOnce {
                androidLocationRequestTask = null
                updateMonitoring()
            }
            task.start()
        }
    }

    // do we need to get detailed location info?
    private fun needDownloadLocationInfo(latitude: Double, longitude: Double, location: LocationData): Boolean {
        val newLatitude = location.latitude
        val newLongitude = location.longitude
        // if we don't have lastLatitude or lastLongitude - fetch location info
        if (!latitude.isNaN() && !longitude.isNaN()) {
            // lastLatitude and lastLongitude are provided,
            // maybe we need to download new location info, check
            // the distance between the last location and
            // the new one
            val distance = Bootstrap.distance(latitude, longitude, newLatitude, newLongitude)
            // Only a move of more than 500 (meters, per the log below) triggers a download: a fix
            // 600 away returns true and one 200 away returns false. NaN previous coordinates skip
            // this and return true below.
            val needDownload = distance > 500
            if (debugEnabled && !LocationMonitorBase.quiet) {
                log("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload="+ needDownload +
                        "\n" +
                        "distance between location and last lastGeoLocation is "+distance+" meters")
            }
            return needDownload
        }
        return true
    }

    private fun onLocationChange(location: LocationData) {
        if (debugEnabled) {
            log("GeoLocationMonitor.locationChange(), "+location.latitude+","+
                    location.longitude+", accuracy="+location.accuracy)
        }
        // The reference point is lastGeoLocation, whose coordinates change only in
        // onLocationInfoKnown, so distance is measured from the last position that received
        // location info.
        val locationData = locationManager.lastGeoLocation
        val needDownloadInfo = needDownloadLocationInfo(locationData.latitude, locationData.longitude, location)
        if (needDownloadInfo) {
            log("Significant location-change, " + location.latitude + "," + location.longitude + ", accuracy=" + location.accuracy + ", distance=" +
                    Bootstrap.distance(locationData.latitude, locationData.longitude, location.latitude, location.longitude))
        }
        val downloader = checkNotNull(locationManager.infoDownloader)
        val hasPendingLocation = downloader.hasPendingLocation()
        // A nearby fix only extends the stay at the current place and abandons any download still
        // pending for an earlier, distant fix.
        if (!needDownloadInfo) {
            locationData.lastSeenTime = TimeUtils.now()
            if (hasPendingLocation) {
                // if there is a pendingDownload and we should not start new, we cancel the pendingDownload
                downloader.cancel()
            }
        }
        // Listeners are not notified here; the downloader reports success through
        // onLocationInfoKnown, which notifies them.
        if (needDownloadInfo) {
            downloader.download(location, false)
            return
        }
        // Iterates a snapshot so a listener that calls removeTask or addTask from onLocationResult
        // does not alter the list being walked; each listener gets the cached info, which may be
        // null.
        val listeners = ArrayList(listeners)
        for (i in listeners.indices) {
            listeners[i].onLocationResult(lastLocationInfo, null)
        }
    }

    private fun notifyError(e: RsError?) {
        val listeners = listeners.toTypedArray()
        for (task in listeners) {
            task.onLocationResult(null, e)
        }
    }

    fun getLocationService(): LocationMonitorBase {
        val result: LocationMonitorBase? = locationService
        if (result == null) {
            throw NullPointerException("locationService is not assigned yet")
        }
        return result
    }

    private fun updateMonitoring() {
        // Example: one listener and no requests with the flag on gives true; with the flag off it
        // is false whatever the counts. The service is told to start or stop only when its
        // isMonitoring differs.
        val needMonitoring = (monitoringRequestCount != 0 || listeners.size != 0) && AppFlags.isGeoLocationEnabled
        if (debugEnabled) {
            log("GeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
        }
        if (getLocationService().isMonitoring == needMonitoring) {
            return
        }
        if (!needMonitoring) {
            getLocationService().stopMonitoring()
        } else {
            getLocationService().startMonitoring()
        }
    }

    fun fillVisitedJson(parent: MutableList<JsonObject>) {
        for (id in visitedLocations) {
            val map = LinkedHashMap<String, JsonElement>()
            map.setString("id", id)
            parent.add(JsonObject(map))
        }
    }

    fun onLocationInfoKnown(latitude: Double, longitude: Double, altitude: Double,
                            accuracy: Float, info: LocationInfo) {
        val locationId = info.getId()
        // Moves the id to the newest end: an id already present is removed first, so no duplicate
        // is added here, and a 51st distinct id drops the oldest.
        val visitedLocationsIndex = visitedLocations.indexOf(locationId)
        if (visitedLocationsIndex != -1) {
            visitedLocations.removeAt(visitedLocationsIndex)
        }
        visitedLocations.add(locationId)
        if (visitedLocations.size > 50) {
            visitedLocations.removeAt(0)
        }
        lastLocationInfo = info
        if (debugEnabled) {
            log("locationInfoKnown(), id="+locationId+", name="+info.getName())
        }
        val store = LocationStore
        // The id must already be in LocationInfoCache; otherwise this throws IllegalStateException
        // after lastLocationInfo and the history were already updated.
        check(store.findById(locationId) != null) {
            "LocationInfo is null for locationId=$locationId"
        }
        val lastGeoLocation = locationManager.lastGeoLocation
        lastGeoLocation.setCoordinates(latitude, longitude)
        lastGeoLocation.altitude = altitude
        lastGeoLocation.accuracy = accuracy
        val resolvedId = LocationIdUtil.normalizeId(locationManager.resolveLocationId(locationId))
        val lastLocationId = LocationIdUtil.normalizeId(lastGeoLocation.locationId)
        val lastResolvedId = LocationIdUtil.normalizeId(locationManager.resolveLocationId(lastGeoLocation.locationId))

        if (lastResolvedId != resolvedId) {
            if (lastResolvedId != null && !TimeUtils.isUnset(lastGeoLocation.firstSeenTime)) {
                if (!TimeUtils.isUnset(lastGeoLocation.lastSeenTime)) {
                    // Example: firstSeenTime 0 and lastSeenTime 9,000,000 give 9,000,000 ms, over
                    // the 7,200,000 ms (2 hours) limit, so the previous place is remembered before
                    // the new stay begins.
                    val last = lastGeoLocation.lastSeenTime - lastGeoLocation.firstSeenTime
                    // more than 2 hours at the previous location
                    if (last > 7200000L) {
                        locationManager.rememberLocation(lastResolvedId)
                    }
                }
            }
            lastGeoLocation.firstSeenTime = TimeUtils.now()
        }
        if (lastLocationId != locationId) {
            lastGeoLocation.locationId = locationId
        }
        lastGeoLocation.lastSeenTime = TimeUtils.now()
        lastGeoLocation.save()
        locationChangedEvent.dispatch(null)

        val listeners = ArrayList(listeners)
        for (i in listeners.indices) {
            listeners[i].onLocationResult(info, null)
        }
    }

    fun removeTask(task: GeoLocationRequestTask?) {
        listeners.remove(task)
        updateMonitoring()
    }

    fun addTask(task: GeoLocationRequestTask) {
        listeners.add(task)
        if (started) {
            val downloader = locationManager.infoDownloader
            checkNotNull(downloader)
            // A new listener gets the cached info at once only after startMonitoring and when no
            // download is pending, because a pending download will deliver newer info through
            // onLocationInfoKnown.
            if (lastLocationInfo != null && !downloader.hasPendingLocation()) {
                task.onLocationResult(lastLocationInfo, null)
            }
        }
        updateMonitoring()
    }


    /**
     * Load and parse visited locations
     */
    fun readVisitedLocations(array: JsonArray?) {
        visitedLocations.clear()
        if (array == null) return
        for (i in 0 until array.size) {
            val id = array[i].getString("id")
            if (id != null) {
                visitedLocations.add(id)
            }
        }
        if (TaskFactory.debug) {
            log("visitedLocations read...")
            for (id in visitedLocations) {
                val info = LocationStore.findById(id)
                log(id+", "+info?.getName())
            }
        }
    }

    fun startMonitoring() {
        started = true
        locationService?.resume()
    }

    /**
     * Pairs with addMonitoringRequest, not with startMonitoring; calling it with the count at 0
     * throws IllegalStateException.
     */
    fun stopMonitoring() {
        check(monitoringRequestCount != 0) {
            "monitoringRequestCount is 0"
        }
        monitoringRequestCount--
        updateMonitoring()
    }

    fun pauseMonitoring() {
        locationService?.pause()
    }

    /**
     * If the service is not already monitoring and no request task is running, a one-off request
     * task is started; updateMonitoring runs when that task finishes, not here.
     */
    fun addMonitoringRequest() {
        monitoringRequestCount++
        if (getLocationService().isMonitoring) {
            return
        }
        if (androidLocationRequestTask != null) {
            return
        }
        startAndroidLocationRequest()
    }

    /**
     * Detaches all three handlers from the old service and disposes it before wiring in the new
     * one, so fixes from a replaced service no longer reach this monitor; passing the current
     * service does nothing.
     */
    fun setLocationService(service: LocationMonitorBase) {
        if (locationService == service) return
        locationService?.let {
            it.locationSignal.remove(locationHandler)
            it.errorSignal.remove(errorHandler)
            it.androidRequestSignal.remove(androidRequestHandler)
            it.dispose()
        }
        locationService = service
        service.locationSignal.add(locationHandler)
        service.errorSignal.add(errorHandler)
        service.androidRequestSignal.addCallback(androidRequestHandler)
        locationManager.onLocationServiceChanged()
    }

    /**
     * lastLocationInfo becomes null if the saved id is missing from LocationInfoCache; the id is
     * appended to the history without the 50-entry cap.
     */
    fun restoreLastLocation() {
        val id = locationManager.lastGeoLocation.locationId
        if (id != null) {
            lastLocationInfo = LocationStore.findById(id)
            if (!visitedLocations.contains(id))
                visitedLocations.add(id)
        }
    }

    companion object {
        var debugEnabled = false

        /**
         * Read from the platform on each access: the Huawei store gives huawei_fused, any other
         * platform google_fused.
         */
        val providerName: String
            get() {
                return if (AppComponents.platform == Store.HUAWEI)
                    "huawei_fused" else "google_fused"
            }
    }
}
