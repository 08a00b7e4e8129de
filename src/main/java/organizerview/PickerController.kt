/*
 * Turns a catalogue landscape into an editor intent. open checks that the id is remote, then
 * starts downloading its photo and reports loading on. When the download finishes, loading is
 * reported off, and either the error goes to onError or an intent opening the downloaded file in
 * the sky eraser goes to onIntent. dispose drops the callbacks and cancels a running download.
 */
package organizerview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.download.FileDownloadTask
import app.localization.Localizer
import editor.SkyEraserIntents
import rs.core.task.TaskEvent
import viewmodel.LandscapeViewItem
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File

/**
 * Makes a new landscape of the user's from a catalogue landscape: its photo is downloaded, then
 * onIntent gets the editor intent over it. Landscapes without a photo to download give onError.
 * onLoadingChanged tells when the download runs.
 */
class PickerController(private val activity: Activity) {
    @JvmField
    var onLoadingChanged: ((Boolean) -> Unit)? = null
    @JvmField
    var onError: ((String?) -> Unit)? = null
    @JvmField
    var onIntent: ((Intent) -> Unit)? = null

    private var task: FileDownloadTask? = null

    fun open(item: LandscapeViewItem) {
        val landscapeId = item.landscapeId
        if (!LandscapeInfo.isRemote(landscapeId)) {
            onError?.invoke(Localizer.get("This landscape can't be edited"))
            return
        }
        // Only one download runs at a time; an open while one is running is ignored, even for a
        // different landscape.
        if (task != null) return
        val download = LandscapeServer.createFileDownloadTask(landscapeId, "photo.jpg")
        task = download
        onLoadingChanged?.invoke(true)
        // The listener captures this download, so onDownloaded reads the result of the task that
        // finished.
        download.onFinishSignal.listen { _: TaskEvent -> onDownloaded(download) }
        download.start()
    }

    private fun onDownloaded(download: FileDownloadTask) {
        // Cleared before any check, so after a failed or cancelled download the next open can
        // start again.
        task = null
        onLoadingChanged?.invoke(false)
        val file = download.resultFile
        // A cancelled download ends without calling onError or onIntent.
        if (download.isCancelled) return
        if (download.error != null || file == null) {
            // The message is null when the file is missing but no error was recorded.
            onError?.invoke(download.error?.message)
            return
        }
        val extras = Bundle()
        extras.putBoolean("param_remove_source", false)
        onIntent?.invoke(SkyEraserIntents.createOpenIntent(activity, Uri.fromFile(File(file.path)), extras))
    }

    fun dispose() {
        task?.let {
            it.onFinishSignal.removeAll()
            if (it.isRunning) it.cancel()
        }
        task = null
        onLoadingChanged = null
        onError = null
        onIntent = null
    }
}
