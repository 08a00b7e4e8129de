/*
 * Resolves a position fix into location info by running one LocationInfoLoadTask at a time, built
 * from the fix's coordinates and this downloader's locationId. download records the fix as
 * pendingLocation and starts a task when online; otherwise a connection-change listener starts it
 * later. On success the info goes to GeoLocationMonitor.onLocationInfoKnown and pendingLocation is
 * cleared; on error the Repeater retries the same fix. cancel stops the task, the retry and the
 * network listener, and drops the pending fix.
 */
package app.location

import app.download.NetworkMonitor
import components.AppComponents
import geolocation.LocationData
import geometry.Repeater
import rs.core.log
import rs.core.task.TaskEvent

class SimpleLocationInfoDownloader(private val locationId: String): UiSchemeController() {
    private var currentTask: LocationInfoLoadTask? = null
    /**
     * Retries with exponential spacing, and each retry rebuilds a task from pendingLocation.
     */
    private val retryTask = Repeater(::onRetry)
    private var pendingLocation: LocationData? = null

    init {
        retryTask.name = "SimpleLocationInfoDownloader"
        retryTask.setExponential(true)
    }

    private fun onRetry() {
        log("SimpleLocationInfoDownloader.onRetry()")
        checkNotNull(pendingLocation)
        startPendingDownload()
    }

    private fun createLoadTask(location: LocationData, useCache: Boolean): LocationInfoLoadTask {
        var task: LocationInfoLoadTask
        // Coordinates are narrowed to Float here, and onTaskFinish reports the request's Float
        // values back as Double.
        val spec = LocationSpec(location.latitude.toFloat(), location.longitude.toFloat())
        spec.name = locationId
        task = LocationInfoLoadTask(spec)
        task.altitude = location.altitude
        task.accuracy = location.accuracy
        task.skipDb = true
        task.useCache = useCache
        task.name = "LocationInfoLoadTask from SimpleLocationInfoDownloader"
        return task
    }

    private fun onConnectionChange() {
        if (GeoLocationMonitor.debugEnabled) {
            log("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected="+ NetworkMonitor.isConnected)
        }
        if (NetworkMonitor.isConnected && hasPendingLocation()) {
            startPendingDownload()
        }
    }

    /**
     * Cancels any running task first so only one load works on the pending fix; retries and
     * reconnects always load without the cache.
     */
    private fun startPendingDownload() {
        val runningTask = currentTask
        if (runningTask != null && runningTask.isRunning) {
            runningTask.cancel()
        }
        check(pendingLocation != null) {
            "pendingLocation is null"
        }
        val task = createLoadTask(pendingLocation!!, false)
        task.onFinishCallbackFun = {  onTaskFinish(it) }
        task.start()
        currentTask = task
    }

    private fun onTaskFinish(te: TaskEvent?) {
        checkNotNull(te)
        val t = te.task as LocationInfoLoadTask
        log("SimpleLocationInfoDownloader.onTaskFinish()")
        // Only the first matching state is handled: only success clears pendingLocation and only
        // an error schedules a retry, so a cancelled task leaves the fix pending for a later
        // reconnect.
        if (t.error != null) {
            log("error="+t.error)
        }
        else if (t.isCancelled) {
            log("cancelled")
        }
        else if (t.isSuccess) {
            val geoLocationMonitor = AppComponents.locationManager.geoLocationMonitor
            val info = checkNotNull(t.loadedInfo)
            geoLocationMonitor.onLocationInfoKnown(t.request.latitude.toDouble(), t.request.longitude.toDouble(), t.altitude, t.accuracy, info)
            pendingLocation = null
        }
        if (t.error != null) {
            checkNotNull(pendingLocation)
            retryTask.retry()
        }
    }

    override fun download(location: LocationData, useCache: Boolean) {
        log("SimpleLocationInfoDownloader.download(), ("+location.latitude+", "+location.longitude+")")
        // The fix is recorded before the connectivity check, so an offline call still leaves a
        // pending download for onConnectionChange.
        pendingLocation = location
        val networkMonitor = NetworkMonitor
        networkMonitor.connectionSignal.add(::onConnectionChange)
        val networkConnected = networkMonitor.isConnected
        if (!networkConnected) {
            return
        }

        val task = createLoadTask(location, useCache)
        task.onFinishCallbackFun = {  onTaskFinish(it) }
        task.start()
        currentTask = task
    }

    private fun finish() {
        log("SimpleGeoLocationInfoDownloader.finish()")
        retryTask.cancel()
        NetworkMonitor.connectionSignal.removeListener(::onConnectionChange)
        currentTask = null
        pendingLocation = null

    }

    override fun cancel() {
        currentTask?.cancel()
        currentTask = null
        finish()
    }

    override fun hasPendingLocation(): Boolean {
        return pendingLocation != null
    }
}
