/*
 * Schedules the next random landscape download as WorkManager work, and asserts that it runs on
 * the main thread. It enqueues under the unique name random_landscape_download with REPLACE, so a
 * pending request is superseded and only the latest delay stands. Linear 10-second backoff is set
 * only when DebugFlags.useBackoff is on, and nothing is enqueued when AppFlags.enableDownload is
 * false.
 */
package yo.lib.mp.model.landscape

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import config.AppFlags
import platform.AndroidContextHolder
import geometry.DebugFlags
import geometry.Platform
import yo.lib.mp.model.LandscapeManager
import java.util.concurrent.TimeUnit

class AndroidRandomLandscapeController(manager: LandscapeManager) : RandomLandscapeController(manager) {
    override fun doScheduleNextDownload(delayMs: Long) {
        Platform.mainThread().assertThread()
        val request = DownloadRandomLandscapeWorker.createRequestBuilder()
        if (DebugFlags.useBackoff) {
            request.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS);
        }

        request.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        val workManager = WorkManager.getInstance(AndroidContextHolder.context)
        if (AppFlags.enableDownload) {
            workManager.beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, request.build())
                .enqueue()
        }
    }
}
