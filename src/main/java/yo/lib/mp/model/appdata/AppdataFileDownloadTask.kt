package yo.lib.mp.model.appdata

import app.download.FileDownloadTask
import rs.core.file.AppDirectories
import rs.core.file.FileHandle
import rs.core.task.CompositeTask
import java.io.File

/**
 * Gets one file of the appdata server, [path] relative to the server and to the app's appdata
 * folder. A file already on the device is used as it is; [maxAgeMs] is how long the app keeps it
 * after its last use.
 */
class AppdataFileDownloadTask(val path: String, val maxAgeMs: Long) : CompositeTask() {
    private var resultFile: FileHandle? = null

    fun getResultFile(): FileHandle? = resultFile

    override fun doInit() {
        val file = File(AppDirectories.getRootPath() + "/appdata/" + path)
        if (file.exists()) {
            resultFile = FileHandle(file.path)
            return
        }
        val download = FileDownloadTask(AppdataServer.SERVER_URL + "/" + path, file.parent!!)
        download.setOnFinishCallbackFun { if (download.isSuccess) resultFile = download.resultFile }
        add(download)
    }
}
