/*
 * Loads a bitmap for one file path or one resource id as a task, reusing a cached bitmap or an
 * in-flight load for the same source. Start and cancel post their work to the platform thread
 * controller. loadBitmap releases the cache entry, then joins an existing BitmapLoadTask, takes a
 * cached bitmap, or starts a new load. The finish listener hands the loaded bitmap, colors and
 * error to finishTask, which completes or fails this task.
 */
package app.wallpaper

import android.app.WallpaperColors
import android.content.Context
import geometry.Platform
import image.RsBitmap
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskEvent
import util.PathUtils

open class BitmapRequestLoadTask : Task2 {
    private val path: String?
    private var context: Context?
    private var resourceId = -1
    /**
     * The load being followed, whether started here or found in the cache; cleared on cancel and
     * on finish.
     */
    private var loadTask: BitmapLoadTask? = null

    var bitmap: RsBitmap? = null
        private set
    var wallpaperColors: WallpaperColors? = null
        private set

    /**
     * Copied into each new BitmapLoadTask along with ignoreCache; no effect when an existing load
     * or cached bitmap is reused.
     */
    var backgroundColor = 0xffffff
    var ignoreCache = false

    constructor(context: Context?, path: String, name: String) {
        this.context = context
        this.path = path
        this.name = name + "-path=" + path
    }

    constructor(context: Context?, resourceId: Int, name: String) {
        this.context = context
        this.resourceId = resourceId
        this.name = name + "-resourceId=" + resourceId
        this.path = null
    }

    override fun doCancel() {
        if (BitmapCache.isLogEnabled) {
            log("BitmapRequestLoadTask.doCancel(), $name")
        }
        Platform.getThreadController().post { this.cancelLoadTask() }
    }

    override fun doFinish(e: TaskEvent) {
        if (BitmapCache.isLogEnabled) {
            log("BitmapRequestLoadTask.doFinish(), $name")
        }
    }

    override fun doStart() {
        if (BitmapCache.isLogEnabled) {
            log("BitmapRequestLoadTask.doStart(), $name")
        }
        Platform.getThreadController().post { this.loadBitmap() }
    }

    override fun toString(): String = super.toString() + ", path=" + this.path

    fun releaseBitmap() {
        Platform.getThreadController().post { this.removeFromCache() }
        // Cleared at once while the cache removal is only queued, so bitmap is null before the
        // entry is gone.
        bitmap = null
    }

    private fun cancelLoadTask() {
        loadTask?.let {
            it.onFinishSignal.remove(this.loadFinishListener)
            loadTask = null
        }
        releaseBitmap()
    }

    private fun loadBitmap() {

        // Runs before the cancel check, so the entry is released even for a task cancelled before
        // this ran.
        releaseCacheEntry()

        if (isCancelled) {
            return
        }
        val valueLoadTask = findLoadTask()
        // Another request is already loading the same source, so this task attaches to it instead
        // of starting a second load.
        if (valueLoadTask != null) {
            valueLoadTask.onFinishSignal.add(loadFinishListener)
            this.loadTask = valueLoadTask
            return
        }
        bitmap = null
        val path = path
        val cachedBitmap = if (path != null) BitmapCache.getBitmapByPath(path) else BitmapCache.getBitmapById(resourceId)
        bitmap = cachedBitmap

        if (cachedBitmap != null) {
            // Completion is posted rather than called directly, and completeIfActive skips it if
            // the task was cancelled in between.
            threadController.post { this.completeIfActive() }
            return
        }
        val task = if (path != null) {
            BitmapLoadTask(context, path)
        } else {
            // A resource id load needs a context; a path load accepts a null one.
            val currentContext = context
                ?: throw IllegalStateException("Unexpected input, path=$path, context=$context")
            BitmapLoadTask(currentContext, resourceId)
        }
        task.ignoreCache = ignoreCache
        task.backgroundColor = backgroundColor
        task.onFinishSignal.add(loadFinishListener)
        loadTask = task
        task.start()
    }

    private fun completeIfActive() {
        if (!isCancelled) {
            done()
        }
    }

    private val loadFinishListener: EventListener<TaskEvent> = EventListener { e: TaskEvent ->
        if (isCancelled) {
            return@EventListener
        }
        val loadTask = e.task as BitmapLoadTask
        val errorBitmap = loadTask.bitmap
        val errorTexture = loadTask.error
        val errorColors = loadTask.wallpaperColors
        if (BitmapCache.isLogEnabled) {
            log("BitmapRequestLoadTask, LoadTask.onLoadFinish(), $name, cancelled=${loadTask.isCancelled}, task=${PathUtils.formatHash(loadTask.hashCode())}")
        }
        loadTask.onFinishSignal.remove(this.loadFinishListener)
        if (loadTask.isCancelled) {
            errorFinish(RsError("error", "Cancelled"))
            return@EventListener
        }
        // A finished load with neither bitmap nor error throws IllegalStateException instead of
        // completing.
        if (errorBitmap == null && errorTexture == null) {
            throw IllegalStateException("bitmap is null with no error, path=$path")
        }
        threadController.post { finishTask(errorBitmap, errorColors, errorTexture) }
    }

    /**
     * An error wins over a bitmap: bitmap and colors are still stored, then the task fails;
     * success only completes if not cancelled.
     */
    private fun finishTask(bitmap: RsBitmap?, colors: WallpaperColors?, error: RsError?) {
        loadTask = null
        this.bitmap = bitmap
        wallpaperColors = colors
        if (error != null) {
            errorFinish(error)
            return
        }
        if (isCancelled) {
            return
        }
        done()
    }

    private fun findLoadTask(): BitmapLoadTask? {
        Platform.getThreadController().assertThread()
        return when {
            resourceId != -1 -> BitmapCache.getLoadTaskById(resourceId)
            else -> BitmapCache.getLoadTaskByPath(checkNotNull(path))
        }
    }

    private fun removeFromCache() {
        when {
            resourceId != -1 -> BitmapCache.removeById(resourceId)
            else -> BitmapCache.removeByPath(checkNotNull(path))
        }
    }

    private fun releaseCacheEntry() {
        Platform.getThreadController().assertThread()
        when {
            resourceId != -1 -> BitmapCache.releaseById(resourceId)
            else -> BitmapCache.releaseByPath(checkNotNull(path))
        }
    }
}
