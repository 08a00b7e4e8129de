package geolocation

import geometry.Platform
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.task.TaskEvent

/**
 * A source of geolocation fixes. While monitoring it delivers each fix on locationSignal and each
 * failure on errorSignal, on the main thread; a request task asks once for the last known fix.
 */
abstract class LocationMonitorBase {
    val locationSignal = EventSignal<LocationData?>()
    val errorSignal = EventSignal<RsError?>()
    /** Dispatched when a one-shot request goes to the platform's location service. */
    val androidRequestSignal = EventSignal<Any?>()
    var isAvailable = false
    var isDebugMode = false
    var isHighAccuracy = false
    var debugLogging = false
    var isMonitoring = false
        private set

    protected abstract fun onStart()

    protected abstract fun onStop()

    protected abstract fun onPause()

    protected abstract fun onResume()

    abstract fun createLastLocationTask(): LocationTask

    fun startMonitoring() {
        if (isMonitoring) return
        isMonitoring = true
        onStart()
    }

    fun stopMonitoring() {
        if (!isMonitoring) return
        isMonitoring = false
        onStop()
    }

    fun pause() = onPause()

    fun resume() = onResume()

    /** The last known fix, delivered like any other when there is one. */
    fun createRequestTask(): LocationTask? {
        val task = createLastLocationTask()
        task.onFinishSignal.addOnce { event: TaskEvent ->
            val error = event.task.error
            if (error != null) postError(error) else task.location?.let { deliver(it) }
        }
        androidRequestSignal.dispatch(null)
        return task
    }

    protected fun deliver(location: LocationData?) {
        if (location == null) return
        Platform.mainThread.runOrPost { locationSignal.dispatch(location) }
    }

    protected fun postError(error: RsError) {
        Platform.mainThread.runOrPost { errorSignal.dispatch(error) }
    }

    fun dispose() {
        stopMonitoring()
        locationSignal.dispose()
        errorSignal.dispose()
        androidRequestSignal.dispose()
    }

    companion object {
        var quiet = false
    }
}
