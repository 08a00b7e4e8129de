/*
 * Builds a share Intent for one landscape as a composite of child tasks. A first task checks
 * whether the landscape is stored as a directory. If it is not, the intent comes straight from
 * LandscapeIntentFactory; if it is, an archive task runs and the intent points to the resulting
 * file through a content URI. shareIntent stays null if the archive yields no file.
 */
package app.landscape

import android.content.Intent
import archive.LandscapeArchiveTask
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.task.ValueTask
import runtime.AppContext
import share.ShareUtils
import storage.LandscapeStorage
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

class ShareLandscapeTask(
    val landscapeInfo: LandscapeInfo
) : CompositeTask() {
    var shareIntent: Intent? = null
        private set

    override fun doInit() {
        val checkTask = createCheckTask()
        // once makes the handler run a single time for this child task.
        checkTask.onFinishSignal.once { onCheckFinished(checkTask, it as TaskEvent) }
        add(checkTask)
    }

    private fun createCheckTask(): ValueTask {
        return object: ValueTask() {
            var isDirectory = false

            override fun doRun() {
                val storage = LandscapeStorage
                val landscape = landscapeInfo.id
                isDirectory = storage.isDirectoryLandscape(landscape)
            }

            override fun getResult(): Boolean {
                return isDirectory
            }
        }
    }

    private fun onCheckFinished(
        task: ValueTask,
        it: TaskEvent,
    ) {
        // The check task's result is always the Boolean set in doRun.
        val isDir = task.getResult() as Boolean
        onTypeResolved(isDir)
    }

    private fun buildDirectIntent() {
        shareIntent = LandscapeIntentFactory.createShareIntent(AppContext.context, landscapeInfo)
    }

    private fun onTypeResolved(isDir: Boolean) {
        log("AuthorLandscape", "sharing landscape type isDir=$isDir");
        if (isDir != true) {
            buildDirectIntent()
            return
        }

        val task = LandscapeArchiveTask(landscapeInfo)
        // The archive task is added only for directory landscapes, after the check has finished.
        task.onFinishSignal.once { onZipFinished(task, this, it as TaskEvent) }
        add(task)
    }

    private fun onZipFinished(
            task: LandscapeArchiveTask,
            shareTask: ShareLandscapeTask,
            it: TaskEvent,
    ) {
        val file = task.resultFile
        if (file != null) {
            shareTask.buildFileIntent(file)
        }
    }

    private fun buildFileIntent(file: File) {
        // The authority must match a FileProvider authority declared for the app, or no URI is
        // produced.
        val uri = ShareUtils.getUriForFile(AppContext.context, file, "yo.free.fileprovider");
        shareIntent = ShareUtils.createShareIntent(uri);
    }
}
