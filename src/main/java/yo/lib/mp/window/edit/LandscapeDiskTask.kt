/*
 * Builds its sub-tasks in doInit, so the setters have to be called before the task starts. Each
 * save is added as a "successive" step, in the order .nomedia, photo, mask, manifest. The
 * landscape's info is fetched, or created and registered, first, so a manifest exists to edit.
 * When a photo is given, its pixel size and the "photo" type are written into the manifest before
 * the manifest is saved last.
 */
package yo.lib.mp.window.edit

import android.graphics.BitmapFactory
import rs.core.task.CompositeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * Writes the files the wizard's pages gave it into the landscape's folder: the photo, its sky mask
 * and a .nomedia file, then the landscape's manifest as it stands (a photo landscape's once it has
 * its photo).
 */
class LandscapeDiskTask(private val landscapeId: String) : CompositeTask() {
    private var includeNomediaFile = false
    private var photoJpg: ByteArray? = null
    var maskPng: ByteArray? = null

    fun setIncludeNomediaFile(value: Boolean) {
        includeNomediaFile = value
    }

    fun setPhotoJpg(value: ByteArray) {
        photoJpg = value
    }

    override fun doInit() {
        val repo = YoModel.landscapeManager.diskRepo
        if (includeNomediaFile) add(repo.saveFile(landscapeId, ByteArray(0), ".nomedia", "application/octet-stream"), false, "successive")
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.put(it) }
        val manifest = info.manifest
        photoJpg?.let { photo ->
            add(repo.saveFile(landscapeId, photo, "photo.jpg", "image/jpeg"), false, "successive")
            // inJustDecodeBounds makes the decode fill only outWidth and outHeight, without
            // building a bitmap. An unreadable photo leaves both at -1.
            val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(photo, 0, photo.size, size)
            manifest.modifySealed {
                manifest.type = "photo"
                manifest.defaultView.width = size.outWidth
                manifest.defaultView.height = size.outHeight
            }
        }
        maskPng?.let { add(repo.saveFile(landscapeId, it, "mask.png", "image/png"), false, "successive") }
        add(repo.saveFile(landscapeId, LandscapeManifest.FILE_NAME, manifest.serializeToString()), false, "successive")
    }
}
