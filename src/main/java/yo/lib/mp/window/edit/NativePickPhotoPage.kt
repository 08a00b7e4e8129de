/*
 * Handles the photo-picking step. On start it clears host.maskPng, sets up a non-cancelable wait
 * screen on the GL thread and opens the native image picker. A picked JPEG is stored on host, and
 * a composite task first acquires a new landscape id, then attaches the pending disk save that
 * writes the photo. When that composite task finishes uncancelled while the page is running, the
 * page is done.
 */
package yo.lib.mp.window.edit

import app.localization.Localizer
import image.MaskBitmap
import app.reporting.Crashlytics as ErrorReporter
import rs.core.log
import rs.core.logWithTag
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.WatcherTask
import rs.lib.mp.ui.EventBox
import app.window.MaskDialog
import yo.lib.mp.model.YoModel

class NativePickPhotoPage(
    val source: MaskDialog.Source
) : NativePage() {
    /**
     * A null photo, or a photo with null bytes, sends the host back instead of saving.
     */
    private fun onImagePicked(photo: MaskBitmap?) {
        host.photoJpg = photo
        val bytes = photo?.getBytes()
        log("photoJpg=$bytes")
        if (bytes == null) {
            host.onBackAction()
            return
        }
        val saveTask = CompositeTask().apply { name = "NativePickPhotoPage, create files" }
        val landscapeIdTask = YoModel.landscapeManager.diskRepo.acquireNewId()
        // A null id is reported and cancels saveTask. An error dialog is then shown whose close
        // reopens the picker, so the user can pick again.
        landscapeIdTask.onFinishSignal.listen {
            val landscapeId = landscapeIdTask.id
            if (landscapeId == null) {
                ErrorReporter.recordException(IllegalStateException("acquireNewId() failed"))
                saveTask.cancel()
                val dialog = host.win.getNativeUi().createMessageDialog()
                dialog.setTitle(Localizer.localize("Error"))
                dialog.setMessage("acquireNewId()")
                dialog.addButton(EventBox("OK"))
                dialog.setOnClose {
                    pickImage()
                }
                dialog.show()
                return@listen
            }
            host.setLandscapeId(landscapeId)
            log("landscapeIdTask.onFinish(), landscapeId=$landscapeId")
            // The disk task is told to include the nomedia file and given the photo bytes.
            // checkNotNull throws if host.photoJpg was cleared before this listener ran.
            val diskTask = host.requestPendingSaveTask()
            diskTask.setIncludeNomediaFile(true)
            diskTask.setPhotoJpg(checkNotNull(host.photoJpg).getBytes())
            val task = WatcherTask(diskTask)
            task.isWatcher = true
            saveTask.add(task)
            host.checkNextDiskOperation()
        }
        // Only the id task is added here; the disk task joins saveTask later, from the id task's
        // listener.
        saveTask.add(landscapeIdTask)
        saveTask.onFinishSignal.listen {
            log("NativePickPhotoPage.onFinish saving")
            if (saveTask.isCancelled) {
                return@listen
            }
            // The landscape id is required and the page completes only if the page is still
            // running when saving ends.
            if (isRunning) {
                host.requireLandscapeId()
                done()
            }
        }
        saveTask.start()
    }

    private fun pickImage() {
        host.win.getNativeUi().pickImage(source, MaskBitmap.Format.JPEG) { bitmap ->
            logWithTag("AuthorLandscape.Wizard", "received image from " + source)
            onImagePicked(bitmap)
        }
    }

    override fun doStart() {
        host.maskPng = null
        glThreadController.post {
            val button = host.win.getStageController().getWaitScreen()
            button.setCancelable(false)
            button.getPanel().setMode(button.getPanel().getDefaultMode())
        }
        // The wait-screen task is stored on host and reused, so the wait screen is shown only when
        // no earlier task exists.
        var waitScreenManualTask = host.waitScreenManualTask
        if (waitScreenManualTask == null) {
            waitScreenManualTask = NoOpTask()
            host.waitScreenManualTask = waitScreenManualTask
            glThreadController.post {
                val button = host.win.getStageController().getWaitScreen()
                log("NativePickPhotoPage.doStart(), before toCheckStuck=false")
                button.show(waitScreenManualTask, true)
            }
        }
        pickImage()
    }

    /**
     * Nothing is undone on finish.
     */
    override fun doFinish() {}
}
