/*
 * Downloads a JSON config chosen by device language and last home country, then stores its
 * "root_domain" value in AppPreferences. downloadIfDue checks the fetch policy, the time since the
 * last download and whether a tagged request is already pending, then calls scheduleDownload.
 * scheduleDownload queues a unique request that needs a network. startWork starts an ApiCallTask
 * for the chosen URL, and onDownloadFinished turns the task outcome into success, failure or
 * cancellation. onStopped cancels the task through the UI queue.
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
import app.flags.AppFlags
import app.json.upload.ApiCallTask
import app.json.upload.JsonHelper
import app.localization.Localizer
import app.time.TimeUtils
import com.google.common.util.concurrent.ListenableFuture
import geometry.AppContextProvider
import geometry.DebugFlags
import geometry.Platform
import rs.core.log
import rs.core.net.HttpError
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import yo.core.options.AppPreferences
import java.util.Locale
import java.util.concurrent.TimeUnit

class RuConfigDownloadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * Assigned in startDownload; onDownloadFinished completes the future through its own parameter
     * instead.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    /**
     * Kept so that onStopped can cancel the download; cancelTask clears it.
     */
    private var task: CompositeTask? = null

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        return CallbackToFutureAdapter.getFuture { completer -> startDownload(completer) }
    }

    private fun startDownload(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>) {
        log("RuConfigDownloadWorker.startWork()")
        this.completer = completer
        val language = Locale.getDefault().language
        val isRuLocale = Localizer.normalizeLanguage(language) == "ru"
        val isRuHome = AppPreferences.lastHomeCountryCode == "ru"
        // The file name encodes both checks. For example, a Russian locale with a home country
        // other than "ru" selects ru_config_ru_locale.json, and neither match selects
        // ru_config.json.
        val url = "https://config.weatherapp.example/" +
                when {
                    isRuLocale && isRuHome -> "ru_config_ru_locale_ru_home.json"
                    isRuLocale -> "ru_config_ru_locale.json"
                    isRuHome -> "ru_config_ru_home.json"
                    else -> "ru_config.json"
                }

        val apiTask = ApiCallTask(url, false)
        task = apiTask
        apiTask.setOnFinishCallbackFun { event: TaskEvent ->
            onDownloadFinished(apiTask, completer, event)
        }

        log("RuConfigDownloadWorker.onStartJob(), before task.start()")
        apiTask.start()
    }

    private fun onDownloadFinished(apiTask: ApiCallTask, completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>, event: TaskEvent) {
        // A cancelled task completes the future as cancelled, with no result.
        if (apiTask.isCancelled) {
            completer.setCancelled()
            return
        }

        val error = apiTask.error
        if (error != null) {
            log("RuConfigDownloadWorker, finish, error")
            // Only a 404 clears the stored root domain, and other errors keep it; every error ends
            // with failure, so the backoff never triggers a retry.
            if (error is HttpError && error.statusCode == 404) {
                log("File not found, rootDomain discarded to default")
                AppPreferences.setRootDomain(null)
            }
            completer.set(ListenableWorker.Result.failure())
        } else {
            log("RuConfigDownloadWorker, finish, success")
            val domain = JsonHelper.getString(apiTask.responseJson, "root_domain")
            if (domain != null) {
                log("ru_config detected domain: \"$domain\"")
            }
            // Saved even when null, so a config without root_domain clears the stored domain.
            AppPreferences.setRootDomain(domain)
            completer.set(ListenableWorker.Result.success())
        }
    }

    override fun onStopped() {
        log("DownloadGeoLocationInfoWorker.onStopped()")
        Platform.uiQueue().post(object : () -> Unit {
            override fun invoke() {
                cancelTask()
            }
        })
    }

    private fun cancelTask() {
        val task = task
        if (task != null) {
            if (task.isRunning) {
                task.cancel()
            }
            this.task = null
        }
    }

    companion object {
        fun scheduleDownload() {
            log("RuConfigDownloadWorker.download(), scheduling...")
            val workManager = WorkManager.getInstance(AppContextProvider.context)
            val inputData = Data.Builder().build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val saveRequest = OneTimeWorkRequest.Builder(RuConfigDownloadWorker::class.java)
                .setInputData(inputData)
                .addTag("ruConfig")
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            if (AppFlags.canEnqueueWork) {
                // With REPLACE, each call swaps in a new request. The "ruConfig" tag added above
                // is what isDownloadScheduled queries.
                workManager.enqueueUniqueWork("download-ru-config", ExistingWorkPolicy.REPLACE, saveRequest)
            }
        }

        fun downloadIfDue() {
            val language = Locale.getDefault().language
            val isRuLocale = Localizer.normalizeLanguage(language) == "ru"
            val policy = AppPreferences.ruConfigFetchPolicy
            // Continues only when the policy is "all", or when it is "ru_locale" and the language
            // normalises to "ru"; && binds tighter than || here.
            if (!(policy == "all" || policy == "ru_locale" && isRuLocale)) {
                // no policy request
                return
            }

            val period: Long = if (DebugFlags.isDebug) 60 * 1000L else 60 * 60 * 1000L // one minute/hour
            // Because of abs, a stored time ahead of the clock still counts as elapsed. For
            // example, a download two hours ago gives 7200000 > 3600000, so a download is
            // scheduled if none is pending.
            val timeFromLastDownload = Math.abs(TimeUtils.currentTimeMillis() - AppPreferences.ruConfigLastDownloadGmt)
            if (!(timeFromLastDownload > period && !isDownloadScheduled())) {
                return
            }

            // The timestamp is saved at scheduling time rather than on success, so a failed
            // download is not tried again until the period has passed.
            AppPreferences.setRuConfigLastDownloadGmt(TimeUtils.currentTimeMillis())
            scheduleDownload()
        }

        fun isDownloadScheduled(): Boolean {
            val workManager = WorkManager.getInstance(AppContextProvider.context)
            val future = workManager.getWorkInfosByTag("ruConfig")
            // future.get() blocks the calling thread until WorkManager returns the work infos.
            val workInfos = future.get()
            // Only running or enqueued work counts; blocked, finished or cancelled work does not
            // stop a new schedule.
            return workInfos.any { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }
        }
    }
}
