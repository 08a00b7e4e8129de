/*
 * The round flag, transformation and size only shape loads started after they are set, so callers
 * set them before load. The target field is the loader's one piece of shared state. It holds the
 * request in flight from the moment Picasso is asked until the bitmap arrives or the load fails.
 * Both outcomes clear it.
 */
package thumbnails

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.squareup.picasso.Transformation
import rs.core.event.EventSignal
import rs.lib.mp.pixi.Size
import viewmodel.LandscapeViewItem

/**
 * Loads the small icon of a landscape (the toolbar's), transformed and, when round, cut to a
 * circle; onIconReady gets the bitmap. A newer load replaces an unfinished one.
 */
class IconLoader(private val context: Context) {
    @JvmField
    val onIconReady = EventSignal<Bitmap>()
    private var round = false
    private var transform: Transformation? = null
    private var size: Size? = null
    /**
     * Picasso keeps its targets weakly, so this field keeps the request alive and lets the next
     * load cancel it.
     */
    private var target: Target? = null

    fun setRound(value: Boolean) {
        round = value
    }

    fun setTransform(value: Transformation?) {
        transform = value
    }

    fun setSize(value: Size?) {
        size = value
    }

    fun load(item: LandscapeViewItem) {
        // Cancelling the earlier target means a slower old icon can never arrive after the new
        // one.
        target?.let { Picasso.get().cancelRequest(it) }
        val uri = ThumbnailLoader.uriOf(item) ?: return
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                // Cleared so a finished request is not cancelled again by the next load.
                this@IconLoader.target = null
                onIconReady.dispatch(if (round) toCircle(bitmap) else bitmap)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                this@IconLoader.target = null
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
        this.target = target
        val request = Picasso.get().load(uri)
        // Resizes before the transformation runs, so the transformation and the circle cut work on
        // the requested size.
        size?.let { request.resize(it.width.toInt(), it.height.toInt()).centerCrop() }
        transform?.let { request.transform(it) }
        request.into(target)
    }

    private fun toCircle(source: Bitmap): Bitmap {
        // The result is a square with the shorter side. A 120×80 source gives an 80×80 bitmap with
        // a circle of radius 40 centred at (40, 40). The shader draws from the source's origin, so
        // the circle shows the source's left 80 columns.
        val side = minOf(source.width, source.height)
        val result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(result).drawCircle(side / 2f, side / 2f, side / 2f, paint)
        return result
    }
}
