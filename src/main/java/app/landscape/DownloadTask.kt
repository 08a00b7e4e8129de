package app.landscape

import app.download.FileDownloadTask
import app.window.LandscapeWindow
import app.window.LoadTask
import rs.core.task.Task2
import geometry.AppContext
import java.io.File

/**
 * Downloads the file at the url [path] (about [size] bytes) into the app's cache for the window
 * [stage]; [callback] runs once it is there.
 */
class DownloadTask(val stage: LandscapeWindow, private val path: String, val size: Int, private val callback: (() -> Unit)?) : Task2(), LoadTask {
    override fun doStart() {
        val dir = File(AppContext.get().cacheDir, "download")
        dir.mkdirs()
        val download = FileDownloadTask(path, dir.path)
        download.onFinishSignal.listen {
            val error = download.error
            if (error != null) {
                errorFinish(error)
                return@listen
            }
            callback?.invoke()
            done()
        }
        download.start()
    }
}
