/*
 * Loads a landscape view's photo and its optional depth, parallax and water maps into
 * RenderTargets as one composite task. doStart queues the children in order. For remote ids it
 * first adds a download of the needed files, then the photo load, then one load per map listed in
 * the manifest. doFinish either disposes every target after a cancel or error, or keeps the
 * results. In that case it computes the UV scale and the mask, fills in the water mask rectangle
 * and posts the GPU uploads to the texture manager's thread. Callers read photoTexture, the other
 * textures, getMask and getScale after the task finishes.
 */
package fenneren

import config.AppFlags
import image.Photo
import image.PhotoHelper
import geometry.Platform
import rs.core.MpLogger
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RenderTarget
import rs.lib.mp.pixi.TextureLoadTask

class PhotoLoadTask(private val landscapeView: LandscapeView) : CompositeTask() {
    /**
     * doStart sets this; doFinish requires it and throws if it is null.
     */
    private var photoTask: PhotoTextureLoadTask? = null
    private var photoMask: Photo? = null
    /**
     * Set in doFinish to 1 / photo resolution, e.g. a resolution of 2 gives 0.5.
     */
    private var uvScale: Float = 1.0f
    var photoTexture: RenderTarget? = null
        private set
    var depthTexture: RenderTarget? = null
        private set
    var parallaxTexture: RenderTarget? = null
        private set
    var waterTexture: RenderTarget? = null
        private set
    /**
     * Read during doStart, by the photo callback and in doFinish, so it must be set before the
     * task starts.
     */
    var maskEnabled: Boolean = false
    /**
     * Kept only so doFinish can check whether these optional loads failed.
     */
    private var parallaxTask: TextureLoadTask? = null
    private var waterTask: TextureLoadTask? = null

    init {
        // Fails at construction when the view has no landscape.
        if (landscapeView.landscape() == null) {
            throw IllegalStateException("view.landscape is null unexpectedly")
        }
        setName("PhotoLoadTask(), landscape.id=" + landscapeView.viewInfo().getLandscapeInfo().getId())
    }

    fun getMask(): Photo? {
        return photoMask
    }

    fun getScale(): Float {
        return uvScale
    }

    // Normalized bounding box of the non-zero pixels of the mask
    fun computeMaskRect(photo: Photo): Rectangle {
        var top = 0.0f
        val pixels = photo.getPixels() ?: throw IllegalStateException("Required value was null.")

        var topFound = false
        for (y in 0 until photo.getHeight()) {
            if (topFound) break
            for (x in 0 until photo.getWidth()) {
                if (pixels[y * photo.getWidth() + x].toInt() != 0) {
                    top = y.toFloat() / (photo.getHeight() - 1)
                    topFound = true
                    break
                }
            }
        }

        var bottom = 1.0f
        var bottomFound = false
        for (y in photo.getHeight() - 1 downTo 0) {
            if (bottomFound) break
            for (x in 0 until photo.getWidth()) {
                if (pixels[y * photo.getWidth() + x].toInt() != 0) {
                    bottom = y.toFloat() / (photo.getHeight() - 1)
                    bottomFound = true
                    break
                }
            }
        }

        var left = 0.0f
        var leftFound = false
        for (x in 0 until photo.getWidth()) {
            if (leftFound) break
            for (y in 0 until photo.getHeight()) {
                if (pixels[y * photo.getWidth() + x].toInt() != 0) {
                    left = x.toFloat() / (photo.getWidth() - 1)
                    leftFound = true
                    break
                }
            }
        }

        var right = 1.0f
        var rightFound = false
        for (x in photo.getWidth() - 1 downTo 0) {
            if (rightFound) break
            for (y in 0 until photo.getHeight()) {
                if (pixels[y * photo.getWidth() + x].toInt() != 0) {
                    right = x.toFloat() / (photo.getWidth() - 1)
                    rightFound = true
                    break
                }
            }
        }

        return Rectangle(left, top, right - left, bottom - top)
    }

    override fun doFinish(e: TaskEvent) {
        // Read before super.doFinish, so a finish without a started photo load throws here.
        val photoTask = this.photoTask ?: throw IllegalStateException("Required value was null.")

        super.doFinish(e)

        // On cancel or error, every target is disposed. A still-running photo task is cancelled.
        // Otherwise its masker is disposed and the reference is dropped.
        if (isCancelled() || getError() != null) {
            photoTexture?.dispose()
            photoTexture = null
            
            depthTexture?.dispose()
            depthTexture = null
            
            parallaxTexture?.dispose()
            parallaxTexture = null

            waterTexture?.dispose()
            waterTexture = null

            if (photoTask.isRunning()) {
                photoTask.cancel()
            } else {
                photoTask.getPhotoMasker().dispose()
                this.photoTask = null
            }
            return
        }

        // A failed parallax or water load only drops that texture; the photo result is still kept.
        if (parallaxTask?.getError() != null) {
            parallaxTexture?.dispose()
            parallaxTexture = null
        }

        if (waterTask?.getError() != null) {
            waterTexture?.dispose()
            waterTexture = null
        }

        val rt = photoTexture ?: throw IllegalStateException("Required value was null.")
        uvScale = 1.0f / rt.getResolution()
        photoMask = photoTask.getPhotoMasker().getMask()

        // Water mask bounds are computed only when the view's water has no rectangle yet, so an
        // existing one is kept.
        waterTexture?.getPhoto()?.let { photo ->
            val water = landscapeView.viewInfo().getWater() ?: throw IllegalStateException("Required value was null.")
            if (water.getMaskRect() == null) {
                water.setMaskRect(computeMaskRect(photo))
            }
        }

        // The photo texture becomes the landscape's sky mask texture only when the mask is
        // enabled.
        if (maskEnabled) {
            landscapeView.landscape().getMaskController().setTexture(rt.getTexture())
        }

        // The uploads run later on the texture manager's thread and are skipped if the photo
        // target was disposed by then.
        rt.getManager().getThread().post {
            if (!rt.isDisposed()) {
                rt.upload()
                depthTexture?.upload()
                parallaxTexture?.upload()
                waterTexture?.upload()
            }
        }
    }

    override fun doStart() {
        if (landscapeView.landscape() == null) {
            throw IllegalStateException("myLandscapeView.landscape is null, v.isDisposed=${landscapeView.isDisposed}, v.isAttached=${landscapeView.isAttached}, v.name=${landscapeView.name}")
        }

        val landscapeInfo = landscapeView.viewInfo().getLandscapeInfo()
        // Every non-content-URI landscape needs a local path. Otherwise this throws with the info
        // and the logger contents in the message.
        if (!landscapeInfo.isContentUri() && landscapeInfo.getLocalPath() == null) {
            val url = landscapeInfo.getId()
            val log = MpLogger.log
            throw RuntimeException(
                "\n    myLandscapeInfo.localPath missing, url=$url, myLandscapeInfo...\n    $landscapeInfo, log...\n    $log\n".trimIndent()
            )
        }

        val url = landscapeInfo.getId()
        val landscapeViewInfo = landscapeView.viewInfo()
        val manifest = landscapeViewInfo.getManifest()
        val depthInfo = manifest.getDepthInfo()
        val parallaxInfo = manifest.getParallaxInfo()
        val waterInfo = manifest.getWater()
        val isRemote = url.startsWith("http") || url.startsWith("https")

        if (isRemote) {
            // The downloads are built on the platform thread; if this task has already finished by
            // then, an empty composite is returned.
            val filesTask = ThreadSwitchTask(Platform.getThreadController(), object : TaskBuilder {
                override fun build(): Task2 {
                    val task = CompositeTask()
                    if (isFinished()) {
                        return task
                    }
                    task.add(landscapeView.createDownloadTask("mask.png"))
                    task.add(landscapeView.createDownloadTask("photo.jpg"))
                    if (depthInfo != null) {
                        task.add(landscapeView.createDownloadTask("depth_map.jpg"))
                    }
                    if (parallaxInfo != null) {
                        // The parallax and water downloads are added with true, unlike the mask,
                        // photo and depth files.
                        task.add(landscapeView.createDownloadTask("parallax_map.jpg"), true)
                    }
                    if (waterInfo != null) {
                        task.add(landscapeView.createDownloadTask("water_mask.png"), true)
                    }
                    return task
                }
            })
            filesTask.setName("PhotoLoadTask.filesDownloadTask")
            add(filesTask, false, "successive")
        }

        val landscapeName = landscapeInfo.getManifest().getName()
        val mainTarget = RenderTarget(landscapeView.getRenderer().getTextureManager(), 2)
        val photoTaskBuilder = PhotoTextureLoadTask.Builder(mainTarget, landscapeViewInfo)
        photoTaskBuilder.setPhotoCallback { photo ->
            if (AppFlags.isAndroid() && maskEnabled && AppFlags.getApiLevel() >= 27) {
                PhotoHelper.applyMask(photo, mainTarget)
            }
        }
        photoTaskBuilder.setKeepPixels(true)
        photoTaskBuilder.setUseMipmaps(true)
        mainTarget.setLoader(photoTaskBuilder)

        val photoLoadTask = photoTaskBuilder.createTask() as PhotoTextureLoadTask
        photoLoadTask.setMaskEnabled(maskEnabled)
        photoTask = photoLoadTask
        mainTarget.setName("photo, landscape.name=$landscapeName")
        add(photoLoadTask, false, "successive")
        // The photo target is stored after its task is queued; doFinish throws if it is absent.
        photoTexture = mainTarget

        if (depthInfo != null) {
            // The file name is prefixed with the view id when there is one, e.g. view v1 gives
            // v1_depth_map.jpg.
            val suffix = landscapeViewInfo.getId()?.plus("_depth_map.jpg") ?: "depth_map.jpg"
            val depthTarget = RenderTarget(landscapeView.getRenderer().getTextureManager(), 2)
            val builder = CopyrightBar.Builder(depthTarget, landscapeInfo, suffix)
            add(builder.createTask(), false, "successive")
            depthTarget.setLoader(builder)
            depthTarget.setName("depth, landscape.name=$landscapeName")
            depthTexture = depthTarget
        }

        if (parallaxInfo != null) {
            val suffix = landscapeViewInfo.getId()?.plus("_parallax_map.jpg") ?: "parallax_map.jpg"
            val parallaxTarget = RenderTarget(landscapeView.getRenderer().getTextureManager(), 2)
            val builder = CopyrightBar.Builder(parallaxTarget, landscapeInfo, suffix)
            val task = builder.createTask()
            parallaxTask = task
            // Added with true like its download; a failure is handled in doFinish by dropping the
            // parallax texture.
            add(task, true, "successive")
            parallaxTarget.setLoader(builder)
            parallaxTarget.setName("parallax, landscape.name=$landscapeName")
            parallaxTexture = parallaxTarget
        }

        if (waterInfo != null) {
            val suffix = landscapeViewInfo.getId()?.plus("_water_mask.png") ?: "water_mask.png"
            val waterTarget = RenderTarget(landscapeView.getRenderer().getTextureManager(), 2)
            val builder = CopyrightBar.Builder(waterTarget, landscapeInfo, suffix)
            // One channel matches computeMaskRect, which reads one value per pixel.
            builder.setChannelCount(1)
            val task = builder.createTask()
            waterTask = task
            add(task, true, "successive")
            waterTarget.setLoader(builder)
            waterTarget.setName("water mask, landscape.name=$landscapeName")
            waterTexture = waterTarget
        }
    }
}
