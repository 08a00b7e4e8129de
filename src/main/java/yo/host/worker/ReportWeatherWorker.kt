/*
 * Sends one weather observation, carried in the work input data, through SendRequest and turns the
 * send outcome into a WorkManager result. enqueueWork replaces any pending "SendWeatherWorker"
 * request with a new one that is delayed one second and needs a network. startWork loads the host,
 * onHostReady drops observations older than their holdFor window, and send turns the remaining
 * input values into string parameters plus client ids. The completer is kept in myCompleter so
 * that send and onSendResult can finish the future later. The request handle is kept so that a
 * cancelled future can cancel the send in progress.
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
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
import app.download.InternetAccessLock
import app.flags.AppFlags
import oc.AppHost
import app.ids.ClientIds
import app.location.LandActionsButton as LocationManager
import app.logging.Logger as Log
import app.send.SendRequest
import app.time.TimeUtils
import com.google.common.util.concurrent.ListenableFuture
import platform.Action
import geometry.DebugFlags
import java.util.concurrent.TimeUnit

class ReportWeatherWorker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    /**
     * Handle of the send in progress; it is cancelled and cleared when the returned future is
     * cancelled.
     */
    private var request: SendRequest.Handle? = null

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        Log.infoWithTag("ReportWeatherWorker", "startWork:")
        val result = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->
            AppHost.loadHost(object : Action {
                override fun run() {
                    onHostReady(completer)
                }
            })
        }

        // Runs on HandlerExecutor once the future completes by any route, but only cancellation
        // touches the request.
        fun onFutureDone() {
            if (result.isCancelled) {
                request?.cancel()
                request = null
            }
            if (result.isDone) {
                Log.infoWithTag("ReportWeatherWorker", "done")
            }
        }

        result.addListener({ onFutureDone() }, HandlerExecutor.getInstance())
        return result
    }

    private fun onHostReady(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>) {
        val send = fun() {
            val data = WeatherJobData.fromData(inputData)
            // Age of the observation in ms. For example, an observation made 600000 ms ago with
            // holdFor 300000 has an age above the window, so the work is cancelled and nothing is
            // sent.
            val age = TimeUtils.currentTimeMillis() - data.getUtcObserved()
            if (age > data.getHoldFor()) {
                Log.infoWithTag("ReportWeatherWorker", "skipping work because data is too old - $age ms")
                completer.setCancelled()
                return
            }

            send(inputData)
        }

        // Stored before the second host load so that send and onSendResult can complete the
        // future.
        myCompleter = completer
        // loadHost is called again from inside the first load's callback, and the age check and
        // send run in this second callback.
        AppHost.loadHost(object : Action {
            override fun run() {
                send()
            }
        })
    }

    private fun send(inputData: Data) {
        Log.infoWithTag("ReportWeatherWorker", "send: gmt=" + TimeUtils.formatTime(WeatherJobData.fromData(inputData).getUtcObserved()))
        // Nulls and NaN floats or doubles are dropped, and so is holdFor, which serves only the
        // age check; every other entry is converted by formatParam.
        val data = inputData.keyValueMap.filterValues {
            val value = it
            value != null && !(value is Float && value.isNaN()) && !(value is Double && value.isNaN())
        }.filterKeys {
            it != "holdFor"
        }.mapValues {
            val key = it.key
            val value = it.value
            formatParam(key, value)
        }

        val params = data.toMutableMap()
        // Client extras are added after the input values, so they overwrite input entries that
        // have the same key; a missing extra is sent as the text "null".
        for (clientItem in ClientIds.extras.names()) {
            val value = ClientIds.extras.valueOf(clientItem)
            params[clientItem] = value ?: "null"
        }

        // The client id is written last and overrides any "cid" entry from the input; a null id is
        // sent as "null".
        params["cid"] = ClientIds.clientId ?: "null"
        // While internet access is locked the work ends with the failure result and no request is
        // made.
        if (InternetAccessLock.isLocked()) {
            Log.infoWithTag("ReportWeatherWorker", "send: InternetAccessLock")
            myCompleter.set(ListenableWorker.Result.failure())
            return
        }

        val sendRequest = SendRequest()
        sendRequest.setOnResult { success: Boolean ->
            onSendResult(success)
        }

        // The result callback registered above decides the work result; the returned handle lets a
        // cancelled future cancel the send.
        request = sendRequest.send(params)
    }

    private fun onSendResult(success: Boolean) {
        if (DebugFlags.isDebug) {
            Toast.makeText(applicationContext, "User weather send success=$success", Toast.LENGTH_LONG).show()
        }

        if (success) {
            myCompleter.set(ListenableWorker.Result.success())
        } else {
            // A failed send returns retry, which WorkManager schedules with the five-minute
            // exponential backoff set in enqueueWork.
            myCompleter.set(ListenableWorker.Result.retry())
        }
    }

    /**
     * The keys lat, lon and utc_observed use their own formatters and are cast to Double, Double
     * and Long; for example, utc_observed becomes the formatted time followed by "Z". Other keys
     * are formatted by value type, and a type not listed, such as a Long or Boolean under another
     * key, reaches the exception at the end.
     */
    private fun formatParam(name: String, value: Any?): String {
        when(name) {
            "lat" -> return LocationManager.formatLatitude(value as Double) ?: ""
            "lon" -> return LocationManager.formatLongitude(value as Double) ?: ""
            "utc_observed" -> return TimeUtils.formatTime(value as Long) + "Z"
        }

        when(value) {
            is Double -> return LocationManager.formatValue(value) ?: ""
            is Int -> return value.toString()
            is Float -> return value.toString()
            is String -> return value
        }

        throw IllegalArgumentException("Unexpected parameter " + name)
    }

    companion object {
        fun enqueueWork(context: Context, data: WeatherJobData) {
            Log.infoWithTag("ReportWeatherWorker", "enqueue")
            DebugFlags
            val workManager = WorkManager.getInstance(context)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val inputData = data.toData()
            val workRequest = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
                .setInitialDelay(1, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
            if (AppFlags.canEnqueueWork) {
                // REPLACE means a newer observation displaces any request still pending under this
                // name, so only the latest one is sent.
                workManager.enqueueUniqueWork("SendWeatherWorker", ExistingWorkPolicy.REPLACE, workRequest)
            }
        }

        fun cancelWork(context: Context) {
            Log.infoWithTag("ReportWeatherWorker", "cancel")
            val workManager = WorkManager.getInstance(context)
            // Uses the same unique name as enqueueWork, so it cancels that pending or running
            // work.
            workManager.cancelUniqueWork("SendWeatherWorker")
        }

    }
}
