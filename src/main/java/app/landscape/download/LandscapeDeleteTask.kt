/*
 * Deletes the cached files of one landscape as a task on the platform's thread controller. The id
 * is reduced to its short form and mapped to a cache path for deletion, and a failed delete is
 * reported along with that path instead of being thrown.
 */
package app.landscape.download

import app.reporting.Crashlytics as ErrorReporter
import geometry.Platform
import rs.core.file.FileHandle
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeDeleteTask(private val landscapeId: String) : ScopedTask(Platform.getThreadController()) {
    public override fun doRun() {
        val id = LandscapeServer.parseShortId(landscapeId)
        val path = LandscapeServer.resolveCachePath(id)
        val fileHandle = FileHandle(path)
        // A successful delete ends the task; only a false result is reported.
        if (fileHandle.delete()) {
            return
        }
        val container = ErrorReporter.Companion
        container.setStringKey("downloadDir", fileHandle.path)
        container.recordException(IllegalStateException("landscape delete failed"))
    }

    override fun doFinish(e: TaskEvent) {
    }
}
