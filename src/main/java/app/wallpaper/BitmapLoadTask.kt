package app.wallpaper

import android.app.WallpaperColors
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import geometry.Platform
import image.RsBitmap
import rs.core.RsError
import rs.core.task.ScopedTask

/**
 * Decodes a bitmap from a file path or from a resource, off the platform thread; a transparent
 * image is laid over [backgroundColor]. From Android 8.1 it also works out the bitmap's wallpaper
 * colors. The bitmap goes to the [BitmapCache] unless [ignoreCache] is set.
 */
class BitmapLoadTask private constructor(private val context: Context?, private val path: String?, private val resourceId: Int) :
    ScopedTask(Platform.getThreadController()) {
    constructor(context: Context?, path: String) : this(context, path, -1)

    constructor(context: Context, resourceId: Int) : this(context, null, resourceId)

    var ignoreCache = false
    var backgroundColor = 0xffffff
    var bitmap: RsBitmap? = null
        private set
    var wallpaperColors: WallpaperColors? = null
        private set

    private val key = BitmapCache.keyOf(path, resourceId)

    init {
        BitmapCache.onLoadStart(key, this)
        onFinishSignal.add { _: Any? -> BitmapCache.onLoadFinish(key, if (isCancelled) null else bitmap, !ignoreCache) }
    }

    override fun doRun() {
        val decoded = if (path != null) BitmapFactory.decodeFile(path) else BitmapFactory.decodeResource(checkNotNull(context).resources, resourceId)
        if (decoded == null) {
            errorFinish(RsError("loadError", "Can't decode the image, path=$path, resourceId=$resourceId"))
            return
        }
        val result = if (decoded.hasAlpha()) {
            val opaque = Bitmap.createBitmap(decoded.width, decoded.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(opaque)
            canvas.drawColor(backgroundColor or 0xff000000.toInt())
            canvas.drawBitmap(decoded, 0f, 0f, null)
            opaque
        } else decoded
        if (Build.VERSION.SDK_INT >= 27) wallpaperColors = WallpaperColors.fromBitmap(result)
        bitmap = RsBitmap(result)
    }
}
