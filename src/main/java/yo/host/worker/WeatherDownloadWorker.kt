/*
 * Runs a periodic WorkManager job that refreshes one location's weather in the background.
 * startWork hands out a future, keeps its completer and waits for the host to load before
 * onHostReady reads the input data. Fresh cached weather ends the job with success at once.
 * Otherwise loadWeather starts a WeatherLoadTask, held in runningThread so onStopped can cancel
 * it, and onDownloadDone turns the task's outcome into success, retry or cancellation once the
 * save watcher is vacant. The companion's enqueue schedules one unique periodic work per location
 * and request id.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.location.LocationIds as LocationIdUtil
import app.location.LocationInfoCache as LocationStore
import app.reporting.Crashlytics as CrashReporter
import config.AppFlags
import java.util.concurrent.TimeUnit
import app.forecast.WeatherLoadTask
import app.forecast.TaskFactory as WeatherManager
import oc.AppHost
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskEvent
import geometry.Callback
import geometry.Platform
import yo.lib.mp.model.YoModel
import z7.DebugFlags

class WeatherDownloadWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {
    /**
     * Assigned inside startWork's future callback; each path below ends the job by completing it,
     * and reading it before startWork throws because it is lateinit.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    /**
     * The load task in flight, or null; loadWeather writes it and onStopped clears it on the
     * background executor.
     */
    private var runningThread: Task2? = null
    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        // The returned future completes only when a completer method is called later, not when
        // this lambda returns.
        return CallbackToFutureAdapter.getFuture { completer ->
            this@WeatherDownloadWorker.completer = completer
            // the input data is read once the host is ready
            AppHost.loadHost(object : Callback {
                override fun run() {
                    this@WeatherDownloadWorker.onHostReady()
                }
            })
        }
    }

    override fun onStopped() {
        // Cancellation runs on the platform background executor; a cancelled task's finish
        // listener returns early, so no result is set after a stop.
        Platform.backgroundExecutor.execute {
            val task = runningThread
            if (task != null) {
                if (task.isRunning) {
                    task.cancel()
                }
                runningThread = null
            }
        }
    }

    fun onHostReady() {
        val data = params.inputData
        // The cast throws if the key is absent; enqueue always writes it.
        val locationId = data.getString("locationId") as String
        val abstractId = YoModel.locationManager.resolveId(locationId)
        log("WeatherDownloadWorker.onHostReady(), abstractLocationId=$locationId")
        val info = LocationStore.findInfo(abstractId)
        // A location with no cached info cannot be loaded, so the job is reported and cancelled
        // rather than retried.
        if (info == null) {
            CrashReporter.setStringKey("locationId", abstractId)
            CrashReporter.recordException(IllegalStateException("Info missing for locationId"))
            completer.setCancelled()
            return
        }
        val requestId = data.getString("requestId") as String
        val clientItemParam = data.getString("clientItem") as String
        val model = AppHost.model
        val locationManager = model.locationManager
        val request = WeatherManager.createRequest(locationId, requestId)
        // For #home with location detection enabled, a fresh transient record found by request id
        // ends the job; otherwise the load starts from that callback. The return keeps the cache
        // check below from running as well.
        if (locationId == "#home" && locationManager.isEnabled()) {
            WeatherManager.findBestTransientWeatherRecord(requestId) { cache ->
                if (cache != null && cache.isFresh) {
                    completer.set(ListenableWorker.Result.success())
                    return@findBestTransientWeatherRecord
                }
                loadWeather(locationId, requestId, clientItemParam)
            }
            return
        }
        // Other locations check the regular cache under the request's key; a missing record counts
        // as stale, just like a non-fresh one.
        val cache = WeatherManager.cache.find(request.cacheKey)
        if (cache?.isFresh == true) {
            completer.set(ListenableWorker.Result.success())
            return
        }
        loadWeather(locationId, requestId, clientItemParam)
    }

    private fun loadWeather(locationIdParam: String, requestIdParam: String, clientItemParam: String) {
        AppHost.model.locationManager
        val request = WeatherManager.createRequest(locationIdParam, requestIdParam)
        log("WeatherDownloadWorker.loadWeather(), requestId=$requestIdParam, abstractId=${request.locationId}, clientItem=$clientItemParam")
        // A request already judged current needs no download, so the job succeeds without starting
        // a task.
        if (WeatherManager.isCurrent(locationIdParam, requestIdParam, request.providerId, true)) {
            completer.set(ListenableWorker.Result.success())
            return
        }
        request.background = AppHost.applicationBackgroundMonitor.currentValue()
        // Marks the client as coming from this worker, e.g. "widget" becomes "widget_w".
        request.clientItem = clientItemParam + "_w"

        val cacheRecord = WeatherManager.cache.find(request.cacheKey)
        var provider = request.providerId
        // With no provider on the request, the cached record's provider decides whether background
        // limits apply.
        if (provider == null) provider = cacheRecord?.providerId
        // The delay is added only when the provider is limited in the background, the ongoing
        // notification service is running and the device is not interactive.
        if (YoModel.remoteConfig.isProviderLimitedInBackground(provider) && AppHost.ongoingNotificationService?.isServiceRunning == true) {
            if (!DebugFlags.isInteractive(applicationContext)) {
                // hold the request back while the device is not interactive
                request.downloadDelay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
            }
        }

        val task = WeatherLoadTask(request)
        // Stored before start so that a stop arriving during the download can reach the task.
        runningThread = task
        task.setForeground(true)
        task.name = task.name + ", from WeatherJobService"
        task.onFinishSignal.listen(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // The listener removes itself so that only one finish event is handled; a
                // cancelled task skips onDownloadDone.
                task.onFinishSignal.unlisten(this)
                if (task.isCancelled) return
                onDownloadDone(task)
            }
        })
        task.start()
    }

    private fun onDownloadDone(task: Task2) {
        // Completion waits until the save watcher is vacant, and cancellation is checked again
        // because a stop can arrive during that wait.
        YoModel.saveWatcher.whenVacant {
            if (task.isCancelled) {
                completer.setCancelled()
                return@whenVacant
            }

            if (task.error != null) {
                // A download error maps to Result.retry(), while a clean finish also notifies the
                // ongoing notification service.
                completer.set(ListenableWorker.Result.retry())
                return@whenVacant
            }

            // Only a finish that is neither cancelled nor failed notifies the ongoing notification
            // service before reporting success.
            AppHost.ongoingNotificationService?.onWeatherDownloadWorkerSuccess()
            completer.set(ListenableWorker.Result.success())
        }
    }

    companion object {
        /**
         * Builds both the unique work name and a tag, e.g. ("#home", "current") gives
         * "weather_download:#home/current"; the controller looks works up by this same name.
         */
        fun uniqueName(resolvedId: String, requestId: String): String {
            return "weather_download:" + resolvedId + "/" + requestId
        }

        fun enqueue(abstractId: String, requestId: String, clientItem: String) {
            // require throws IllegalArgumentException when the id normalizes to an empty string,
            // before anything is scheduled.
            require(LocationIdUtil.normalize(abstractId) != "") { "locationId is an empty string" }
            val workManager = WorkManager.getInstance(AppHost.context)
            val inputData = Data.Builder()
                .putString("locationId", abstractId)
                .putString("requestId", requestId)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // The remote value is in minutes, e.g. 30 becomes 1,800,000 ms; WorkManager raises
            // periodic intervals below its 15-minute minimum.
            val intervalMs = YoModel.remoteConfig.getLongParameter("job_controller_update_interval_minutes") * 60 * 1000
            val work = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, intervalMs, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag("weather_download")
                .addTag(uniqueName(abstractId, requestId))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()

            // KEEP leaves an existing unfinished work with the same name in place, so repeated
            // calls do not reset its schedule or input data; with the flag off, nothing is
            // enqueued.
            if (AppFlags.workEnabled) {
                workManager.enqueueUniquePeriodicWork(uniqueName(abstractId, requestId), ExistingPeriodicWorkPolicy.KEEP, work)
            }
        }
    }
}
