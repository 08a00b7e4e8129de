/*
 * Runs a background job that loads location info for one resolved id and turns the outcome into a
 * WorkManager result. The companion's enqueueDownload queues a unique request that needs a network
 * and is keyed by the id. startWork waits for the host to load, then onHostReady builds and starts
 * a LocationInfoLoadTask. The task's finish listener calls taskFinished, which waits for
 * YoModel.saveWatcher to be vacant before finishWhenHostReady completes the future. The completer
 * and task fields are shared by these callbacks and by onStopped, which cancels the task through
 * the UI queue.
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
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.flags.AppFlags
import oc.AppHost
import app.location.LocationInfoLoadTask
import app.location.LocationSpec
import app.logging.Logger as Log
import com.google.common.util.concurrent.ListenableFuture
import platform.Action
import geometry.Platform
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel
import java.util.concurrent.TimeUnit

class DownloadLocationInfoWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {
    /**
     * Assigned inside the getFuture block before the host load starts, so every later callback
     * that completes the future finds it initialised.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    /**
     * Kept only so that onStopped can cancel a load in progress; cancelTask clears it.
     */
    private var task: Task2? = null

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        val future = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->
            Log.info("DownloadGeoLocationInfoWorker.startWork()")
            this.completer = completer

            // The lambda returns loadHost's result, which the adapter uses only as the future's
            // tag; onHostReady runs once the host has loaded.
            return@getFuture AppHost.loadHost(object : Action {
                override fun run() {
                    onHostReady()
                }
            })
        }

        return future
    }

    fun onHostReady() {
        val data = params.inputData
        // Both keys are written by enqueueDownload; input without them throws here and never
        // completes the future.
        val resolvedId = data.getString("resolvedId") ?: throw IllegalStateException("Required value was null.")
        val clientItem = data.getString("clientItem") ?: throw IllegalStateException("clientItem missing")
        val locationSpec = LocationSpec(resolvedId)
        locationSpec.resolved = AppHost.applicationBackgroundMonitor.currentValue()
        // The client item gets "_w" appended, so "abc" becomes the spec name "abc_w".
        locationSpec.name = "" + clientItem + "_w"
        val task = LocationInfoLoadTask(locationSpec)
        this.task = task
        task.skipDb = true
        task.name = task.name + ", from DownloadLocationInfoWorker"
        val onFinishListener = object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                log("DownloadLocationInfoWorker.onFinish(), request=" + task.request)
                if (task.error != null) {
                    log("error=" + task.error)
                }
                // The listener removes itself, so it acts at most once for this task; a cancelled
                // task stops here and never reaches taskFinished.
                task.onFinishSignal.removeListener(this)
                if (task.isCancelled) {
                    return
                }
                taskFinished(task)
            }
        }
        task.onFinishSignal.addListener(onFinishListener)
        Log.info("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=" + task.request)
        task.start()
    }

    private fun taskFinished(task: Task2) {
        Log.info("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        // Completion waits until the save watcher reports it is vacant, so the job does not end
        // while the watcher is busy.
        YoModel.saveWatcher.whenVacant(fun() {
            finishWhenHostReady(task)
        })
    }

    private fun finishWhenHostReady(task: Task2) {
        Log.info("DownloadLocationInfoWorker, Host.onWorkFinished()")
        // Checked again because the task can be cancelled while the job waits for the save
        // watcher.
        if (task.isCancelled) {
            completer.setCancelled()
            return
        }
        if (task.error != null) {
            // Any task error gives retry, and WorkManager then reschedules using the exponential
            // backoff from enqueueDownload, which starts at 5000 ms.
            completer.set(ListenableWorker.Result.retry())
            return
        }
        Log.info("DownloadLocationInfoWorker, finish, success")
        completer.set(ListenableWorker.Result.success())
    }

    override fun onStopped() {
        Log.info("DownloadLocationInfoWorker.onStopped()")
        // Cancellation is posted to the UI queue rather than run on the thread that calls
        // onStopped.
        Platform.uiQueue().post(object : () -> Unit {
            override fun invoke() {
                cancelTask()
            }
        })
    }

    private fun cancelTask() {
        val task = task
        if (task != null) {
            // Only a running task is cancelled, but the reference is dropped in every case.
            if (task.isRunning) {
                task.cancel()
            }
            this.task = null
        }
    }

    companion object {
        fun enqueueDownload(resolvedId: String, clientItem: String) {
            Log.info("download(), resolvedId=" + resolvedId)
            val workManager = WorkManager.getInstance(AppHost.context)
            val inputData = Data.Builder().putString("resolvedId", resolvedId).putString("clientItem", clientItem).build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val saveRequest = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // When the flag is off, nothing is queued. With KEEP and the resolved id as the unique
            // name, a second call for an id whose work is still pending is ignored.
            if (AppFlags.canEnqueueWork) {
                workManager.enqueueUniqueWork(resolvedId, ExistingWorkPolicy.KEEP, saveRequest)
            }
        }
    }
}
