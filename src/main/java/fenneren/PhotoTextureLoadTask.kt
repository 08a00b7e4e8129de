package fenneren

import image.Photo
import rs.core.RsError
import rs.lib.mp.pixi.RenderTarget
import rs.lib.mp.pixi.TextureLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo
import java.io.File

/**
 * Loads a file of a photo landscape (the photo of a view, or its depth, parallax or water map)
 * from the landscape's folder into a render target: its size, and its pixels where they are kept.
 * The photo's mask ("mask.png") is read too while the mask is on.
 */
class PhotoTextureLoadTask(
    private val target: RenderTarget,
    private val landscapeInfo: LandscapeInfo,
    private val fileName: String,
    private val channels: Int,
    private val keepPixels: Boolean,
    private val photoCallback: ((Photo) -> Unit)?
) : TextureLoadTask() {
    /** The mask of the photo, read with it. */
    class PhotoMasker {
        private var mask: Photo? = null

        fun getMask(): Photo? = mask

        fun setMask(value: Photo?) {
            mask = value
        }

        fun dispose() {
            mask = null
        }
    }

    private val photoMasker = PhotoMasker()
    private var maskEnabled = false

    fun getPhotoMasker(): PhotoMasker = photoMasker

    fun setMaskEnabled(value: Boolean) {
        maskEnabled = value
    }

    /** The file is read after the start returns, as a texture loads, so its parent has added its other tasks by then. */
    override fun doStart() {
        threadController.postLambda { load() }
    }

    private fun load() {
        if (!isRunning) return
        val dir = landscapeInfo.localPath
        if (dir == null) {
            errorFinish(RsError("error", "landscape has no local folder, id=${landscapeInfo.id}"))
            return
        }
        try {
            if (maskEnabled) {
                val maskFile = File(dir, "mask.png")
                if (maskFile.exists()) photoMasker.setMask(Photo.read(maskFile, 1))
            }
            val photo = Photo.read(File(dir, fileName), channels)
            photoCallback?.invoke(photo)
            target.resize(photo.width, photo.height)
            if (keepPixels) target.photo = photo
            done()
        } catch (e: Exception) {
            errorFinish(RsError("error", e, "can't load $fileName of ${landscapeInfo.id}"))
        }
    }

    /** Makes the load task of the photo of a view, again each time the target must be loaded. */
    class Builder(private val target: RenderTarget, private val viewInfo: LandscapeViewInfo) : TextureLoadTask.Builder {
        private var photoCallback: ((Photo) -> Unit)? = null
        private var keepPixels = false
        private var useMipmaps = false

        fun setPhotoCallback(callback: (Photo) -> Unit) {
            photoCallback = callback
        }

        fun setKeepPixels(value: Boolean) {
            keepPixels = value
        }

        fun setUseMipmaps(value: Boolean) {
            useMipmaps = value
        }

        override fun createTask(): TextureLoadTask {
            return PhotoTextureLoadTask(target, viewInfo.landscapeInfo, "photo.jpg", 4, keepPixels, photoCallback)
        }
    }
}
