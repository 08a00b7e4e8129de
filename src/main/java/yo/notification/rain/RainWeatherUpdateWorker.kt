package yo.notification.rain

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import geometry.Platform
import oc.AppHost
import java.util.concurrent.TimeUnit

/** The periodic work that runs the rain check of the host's rain notification controller. */
class RainWeatherUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Platform.mainThread.post {
            AppHost.loadHost { AppHost.getRainNotificationController().run { start(); check() } }
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "rain_weather_update"

        /** Keeps one periodic check every 30 minutes; an existing schedule is kept. */
        @JvmStatic
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(RainWeatherUpdateWorker::class.java, 30, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
