/*
 * Runs a WorkManager job that loads location info for a given coordinate and then refreshes
 * weather. enqueue schedules it as unique one-time work with the coordinates as input data.
 * startWork hands WorkManager a future whose completer is kept in a field, then loads the host.
 * onHostReady builds a CompositeTask whose first child loads the location info; if that load
 * succeeds, its callback feeds the geo location monitor and appends current and forecast weather
 * steps to the same composite. When the composite finishes, onTaskFinished settles the future as
 * success, retry or cancelled, while onStopped cancels the composite through the platform thread
 * controller.
 */
package yo.host.worker

import android.content.Context

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.common.util.concurrent.ListenableFuture

import app.location.LocationInfoLoadTask
import app.location.LocationSpec

import app.reporting.Crashlytics as ErrorReporter

import config.AppFlags

import app.forecast.TaskFactory
import app.forecast.WeatherLoadTask

import cache.WeatherCacheRecord

import oc.AppHost

import app.logging.Logger as Log

import rs.core.log
import rs.core.event.EventListener
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.Task
import rs.core.task.TaskEvent

import platform.Action
import geometry.Platform

import yo.lib.mp.model.YoModel

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class DownloadGeoLocationInfoWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    private val workerParams = params

    /**
     * Kept in a field only so that onStopped can cancel the running work; cancelTask clears it.
     */
    private var compositeTask: CompositeTask? = null
    /**
     * Set by runStartWork before the host loads, and used by onTaskFinished to settle the future
     * returned from startWork; reading it before startWork runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun onStopped() {
        Log.e("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancellation is handed to Platform.threadController().execute instead of running
        // directly on the thread that WorkManager calls onStopped from.
        Platform.threadController().execute {  cancelTask() }
    }

    private fun cancelTask() {
        val compositeTask = this.compositeTask ?: return
        // A task that has already finished is left alone, but the field is cleared in both cases,
        // so a second stop finds nothing to cancel.
        if (compositeTask.isRunning) { compositeTask.cancel()}
        this.compositeTask = null
    }

    override fun startWork(): ListenableFuture<Result> {
        // The future stays pending until completer is settled in onTaskFinished;
        // CallbackToFutureAdapter uses the resolver's return value only as a debug label for the
        // future.
        return CallbackToFutureAdapter.getFuture { completer -> runStartWork(completer) }
    }

    private fun runStartWork(completer: CallbackToFutureAdapter.Completer<Result>): Any? {
        Log.e("DownloadGeoLocationInfoWorker.startWork()")
        this.completer = completer
        return AppHost.loadHost(object : Action {
            override fun run() {
                onHostReady()
            }
        })
    }

    fun onHostReady() {
        // A stop can arrive while the host is still loading; in that case no task is built.
        if (isStopped) {
            log("onHostReady(), worker already stopped, skipped")
            return
        }

        val inputData: Data = workerParams.inputData
        // Missing keys yield NaN, so only latitude and longitude are required; a NaN altitude or
        // accuracy is passed on to the geo location monitor unchanged.
        val latitude = inputData.getDouble("latitude", Double.NaN)
        val longitude = inputData.getDouble("longitude", Double.NaN)
        val altitude = inputData.getDouble("altitude", Double.NaN)
        val accuracy: Float = inputData.getFloat("accuracy", Float.NaN)
        val clientItem: String? = inputData.getString("clientItem")
        if (latitude.isNaN() || longitude.isNaN()) {
            throw RuntimeException("lat or lon is wrong, lat=$latitude, lon=$longitude")
        }

        val landscapeManager = AppHost.model.landscapeManager
        val locationSpec = LocationSpec(latitude.toFloat(), longitude.toFloat())
        val monitor = AppHost.applicationBackgroundMonitor
        locationSpec.resolved = monitor.value
        locationSpec.name = clientItem
        // A missing clientItem is only reported; the location is still loaded, with a null name.
        if (clientItem == null) {
            ErrorReporter.report(IllegalStateException("clientItem missing"))
        }

        val locationInfoLoadTask = LocationInfoLoadTask(locationSpec)
        val compositeTask = CompositeTask().also {
            this.compositeTask = it
        }
        // The finish callback is attached before the composite starts, and the location task is
        // its first child and, at the start, its only one.
        compositeTask.setOnFinishCallbackFun { onCompositeFinished(compositeTask, it) }
        compositeTask.add(locationInfoLoadTask)
        locationInfoLoadTask.name += ", from DownloadGeoLocationInfoWorker"

        locationInfoLoadTask.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val request = locationInfoLoadTask.request
                val isSuccess = locationInfoLoadTask.isSuccess
                Log.e("DownloadGeoLocationInfoWorker.onFinish(), request=$request, isSuccess=$isSuccess")
                if (locationInfoLoadTask.error != null) {
                    Log.e("error=${locationInfoLoadTask.error}")
                }
                // A cancelled load adds nothing, and a failed load adds no weather step either;
                // only a successful load continues.
                if (locationInfoLoadTask.isCancelled) return

                if (locationInfoLoadTask.isSuccess) {
                    val loadedInfo = locationInfoLoadTask.loadedInfo
                    checkNotNull(loadedInfo)
                    // The loaded info is passed along with the original double coordinates, not
                    // the float copies held by locationSpec.
                    AppHost.model.locationManager.geoLocationMonitor.onLocationInfoKnown(latitude, longitude, altitude, accuracy, loadedInfo)
                    val weatherCompositeTask =
                        CompositeTask().also { it.name = "geojob.compositeTask.weather" }
                    val workController = AppHost.weatherDownloadWorksController
                    Log.e("DownloadGeoLocationInfoWorker.onFinish(), haveHomeItem=${workController.isHomeActive}")
                    // For example, with home active and forecast inactive, the weather composite
                    // holds a single "current" request; with neither active, it is added empty.
                    if (workController.isHomeActive) {
                        weatherCompositeTask.add(requestWeather("current"))
                    }
                    if (workController.isForecastActive) {
                        weatherCompositeTask.add(requestWeather("forecast"))
                    }
                    // The weather step is appended to the outer composite instead of being started
                    // here, so it belongs to the same composite as the location load.
                    compositeTask.add(weatherCompositeTask)
                }
            }
        }

        Log.e("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start()
    }

    private fun onCompositeFinished(compositeTask: CompositeTask, e: TaskEvent) {
        onTaskFinished(compositeTask)
    }

    private fun onTaskFinished(task: Task) {
        Log.e("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        // The result is not reported at once; it is reported from the save watcher's whenVacant
        // callback.
        YoModel.saveWatcher.whenVacant {
            Log.e("DownloadGeoLocationInfoWorker, YoModelSaveWatcher.whenVacant()")
            // Cancellation takes precedence over an error. An error asks WorkManager for a retry,
            // which applies the exponential backoff set in enqueue: it starts at 5000 ms and
            // doubles with each attempt (5 s, 10 s, 20 s).
            if (task.isCancelled) {
                completer.setCancelled()
            } else if (task.error != null) {
                completer.set(Result.retry())
            } else {
                Log.e("DownloadGeoLocationInfoWorker, finish, success")
                completer.set(Result.success())
            }
        }
    }

    private fun requestWeather(request: String): NoOpTask {
        // The NoOpTask is a placeholder that starts right away and is finished later when
        // handleWeatherResult calls done(), so the weather composite waits on it however the
        // weather is obtained.
        val task = NoOpTask()
        task.start()
        AppHost.model.landscapeManager
        TaskFactory.findBestTransientWeatherRecord(request) { record: WeatherCacheRecord? ->
            val landscapeId: String = "#home"
            handleWeatherResult(request, task, landscapeId, record)
        }
        return task
    }

    private fun handleWeatherResult(
        request: String,
        resultTask: NoOpTask,
        landscapeId: String,
        record: WeatherCacheRecord?
    ) {
        if (TaskFactory.debug) log(
            "DownloadGeoLocationWorker, findBestTransientWeatherRecord(), callback()"
                    + ", request=" + request
                    + ", record: " + (if (record != null) "updated=" + record.isUpdated + ", location=" + record.location else "null")
        )
        // Three outcomes all end in resultTask.done(): an updated cached record is used as it is,
        // a load already pending for the same key is not duplicated, and otherwise a forced
        // background load is started.
        if (record != null && record.isUpdated) {
            if (resultTask.isCancelled) return
            resultTask.done();
            return
        }
        log("request=$request, good weather record not found, instantly update weather")
        val task = TaskFactory.createTask(landscapeId, request)
        task.isForced = true
        task.clientId = "geoJob_s"
        // When TaskFactory.isLoadPending reports a matching load, no second load is started, and
        // resultTask is finished at once instead of waiting for that load.
        if (TaskFactory.isLoadPending(landscapeId, request, task.key, true)) {
            resultTask.done()
            return
        }
        val weatherLoadTask = WeatherLoadTask(task)
        weatherLoadTask.setBackground(true)
        weatherLoadTask.name += ", from DownloadGeoLocationInfoWorker"
        weatherLoadTask.onFinishSignal.add(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                log("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + weatherLoadTask.request)
                if (weatherLoadTask.error != null) {
                    Log.e("error=" + weatherLoadTask.error)
                }
                // The listener removes itself so that it runs at most once, and the isFinished
                // check keeps done() from being called on a placeholder that has already finished.
                weatherLoadTask.onFinishSignal.remove(this)

                if (resultTask.isFinished) return
                resultTask.done()
            }
        })
        weatherLoadTask.start()
        return
    }


    companion object {
        /**
         * The inputs are packed into Data under the same keys that onHostReady reads back.
         */
        fun enqueue(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, clientItem: String?) {
            log("DownloadGeoLocationInfoWorker.download(), scheduling...",)
            val id = "download-geo-location-info"
            val workManager = WorkManager.getInstance(AppHost.context)
            val inputData = Data.Builder()
                .putDouble("latitude", latitude)
                .putDouble("longitude", longitude)
                .putDouble("altitude", altitude)
                .putFloat("accuracy", accuracy)
                .putString("clientItem", clientItem)
                .build()
            // The work only runs while a network connection is available.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val workRequest = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            if (AppFlags.isWorkEnabled) {
                // REPLACE cancels any queued or running work under the same name, so only the most
                // recent location is processed and a running worker receives onStopped. When
                // AppFlags.isWorkEnabled is false, nothing is scheduled.
                workManager.enqueueUniqueWork(
                    id,
                    ExistingWorkPolicy.REPLACE,  // Replace any existing work
                    workRequest
                )
            }
        }

        fun cancel() {
            val workManager = WorkManager.getInstance(AppHost.context)
            // The name must match the id used in enqueue.
            workManager.cancelUniqueWork("download-geo-location-info")
        }

        fun isScheduled(): Boolean {
            val workManager = WorkManager.getInstance(AppHost.context)
            val future: ListenableFuture<List<WorkInfo>> =
                workManager.getWorkInfosForUniqueWork("download-geo-location-info")
            try {
                // future.get() blocks the calling thread until WorkManager answers.
                val workInfoList: List<WorkInfo> = future.get()
                // Only the first entry is inspected; an empty list, or a failure reported through
                // either of the two caught exceptions, yields false.
                if (workInfoList.size == 0) return false
                val workInfo = workInfoList[0]
                val state = workInfo.state
                return state == WorkInfo.State.ENQUEUED
                        || state == WorkInfo.State.RUNNING
            } catch (e: ExecutionException) {
                ErrorReporter.report(e)
            } catch (e: InterruptedException) {
                ErrorReporter.report(e)
            }
            return false
        }
    }
}
