package saving

import android.graphics.Bitmap
import rs.core.task.CallbackTask
import rs.core.task.CompositeTask
import rs.core.task.Task2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.skyeraser.mp.core.PhotoData
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Writes a photo landscape: photo.jpg, mask.png and landscape.ywlj, into a new folder of the
 * user's when the photo has no landscape folder yet ([landscapeName] is then its name), else into its own.
 * Once saved, the photo data's landscape info is the saved landscape's.
 */
class LandscapeSaveTask(private val mode: Int, private val photoData: PhotoData, private val landscapeName: String?) : CompositeTask() {
    /**
     * Read by addFiles, so it must be set before the file tasks are queued.
     */
    private var removeSource = false

    fun setRemoveSource(value: Boolean) {
        removeSource = value
    }

    override fun doInit() {
        val repo = YoModel.landscapeManager.diskRepo
        val ownId = photoData.getId()?.takeIf { it.startsWith("file://") || it.startsWith("content://") }
        if (ownId != null) {
            addFiles(ownId)
            return
        }
        val idTask = repo.acquireNewId()
        idTask.landscapeName = landscapeName
        idTask.onFinishSignal.listen {
            // A finished id task with a null id queues no file writes.
            idTask.id?.let { addFiles(it) }
        }
        add(idTask, false, "successive")
    }

    private fun addFiles(landscapeId: String) {
        val repo = YoModel.landscapeManager.diskRepo
        val photo = checkNotNull(photoData.photo) { "no photo" }
        val manifest = photoData.landscapeInfo?.manifest?.copy() ?: LandscapeManifest()
        if (landscapeName != null) manifest.name = landscapeName
        manifest.type = "photo"
        // The default view matches the photo: a 4000 by 3000 photo gives a 4000 by 3000 view.
        manifest.defaultView.width = photo.width
        manifest.defaultView.height = photo.height
        add(repo.saveFile(landscapeId, encode(photo, Bitmap.CompressFormat.JPEG), "photo.jpg", "image/jpeg"), false, "successive")
        photoData.bitmap?.let { add(repo.saveFile(landscapeId, encode(it, Bitmap.CompressFormat.PNG), "mask.png", "image/png"), false, "successive") }
        add(repo.saveFile(landscapeId, LandscapeManifest.FILE_NAME, manifest.serializeToString()), false, "successive")
        val source = photoData.sourceLandscape?.getId()
        if (removeSource && source != null && source != landscapeId && source.startsWith("file://")) {
            add(CallbackTask { File(source.removePrefix("file://")).deleteRecursively() }, false, "successive")
        }
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.put(it) }
        info.manifest = manifest
        photoData.landscapeInfo = info
        photoData.isNew = false
    }

    private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat): ByteArray {
        val out = ByteArrayOutputStream()
        // PNG ignores the quality of 90, which applies to JPEG only.
        bitmap.compress(format, 90, out)
        return out.toByteArray()
    }
}
