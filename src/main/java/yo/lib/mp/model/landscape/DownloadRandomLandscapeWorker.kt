package yo.lib.mp.model.landscape

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import app.download.FileDownloadTask
import com.google.common.util.concurrent.ListenableFuture
import geometry.Callback
import oc.AppHost
import rs.core.log
import rs.core.task.CompositeTask
import yo.lib.mp.model.YoModel

/**
 * Background work of the random landscape: once the host is loaded, picks the next random
 * landscape on the server and downloads its manifest and files. Retried when something fails.
 */
class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    override fun startWork(): ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
        AppHost.loadHost(object : Callback {
            override fun run() {
                download(completer)
            }
        })
        "DownloadRandomLandscapeWorker"
    }

    private fun download(completer: CallbackToFutureAdapter.Completer<Result>) {
        val manifestTask = DownloadRandomLandscapeManifestTask()
        manifestTask.onFinishSignal.listen {
            if (!manifestTask.isSuccess || manifestTask.manifest == null) {
                log("DownloadRandomLandscapeWorker, manifest failed, error=${manifestTask.error}")
                completer.set(Result.retry())
                return@listen
            }
            // The first random landscape was switched to at once (onNextReady), and the window's load downloads its files.
            if (YoModel.landscapeManager.randomController.currentId == LandscapeServer.resolveFenneRenId(manifestTask.landscapeShortId!!)) {
                completer.set(Result.success())
                return@listen
            }
            val files = CompositeTask()
            for (pair in manifestTask.downloadPairs) files.add(FileDownloadTask(pair.url, pair.dir))
            files.onFinishSignal.listen { completer.set(if (files.isSuccess) Result.success() else Result.retry()) }
            files.start()
        }
        manifestTask.start()
    }

    companion object {
        /** Needs a network; the caller sets the delay and enqueues it. */
        fun createRequestBuilder(): OneTimeWorkRequest.Builder =
            OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
    }
}
