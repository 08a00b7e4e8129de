package thumbnails

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import rs.core.event.EventSignal
import rs.lib.mp.pixi.Size
import viewmodel.LandscapeViewItem
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Loads landscape thumbnails. With the cache on, a thumbnail is fetched once in the background,
 * kept in memory, and onThumbnailReady asks the list to bind its item again; the next bind finds
 * it. With the cache off, thumbnails load straight into their views. onIdle fires each time the
 * last pending load ends.
 */
class ThumbnailLoader(private val context: Context) : ImageLoader {
    var size: Size? = null
    var placeholderResId = R.drawable.landscape_thumb_placeholder
    var isCacheEnabled = true

    @JvmField
    val onIdle = EventSignal<Any?>()
    @JvmField
    val onThumbnailReady = EventSignal<ImageLoader.Result>()

    private val cache = LruCache<String, Bitmap>(64)
    private val pending = HashMap<String, Target>()
    private var directLoads = 0
    private val directViews = HashMap<ImageView, Any>()
    private var isActive = true
    private var isDisposed = false

    override fun setActive(active: Boolean) {
        isActive = active
    }

    fun load(position: Int, item: LandscapeViewItem, view: ImageView) = loadThumbnail(position, item, view)

    fun loadThumbnail(position: Int, item: LandscapeViewItem, view: ImageView) {
        if (isDisposed) return
        val uri = uriOf(item)
        if (uri == null) {
            view.setImageResource(placeholderResId)
            return
        }
        if (!isCacheEnabled) {
            loadDirect(uri, view)
            return
        }
        val bitmap = cache.get(uri)
        if (bitmap != null) {
            view.setImageBitmap(bitmap)
            return
        }
        view.setImageResource(placeholderResId)
        if (pending.containsKey(uri)) return
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                cache.put(uri, bitmap)
                // Picasso answers a cached bitmap at once, while the list is laid out: the row is
                // told after the layout.
                view.post {
                    onLoadEnded(uri)
                    if (isActive && !isDisposed) onThumbnailReady.dispatch(ImageLoader.Result(position, item))
                }
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) = onLoadEnded(uri)

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
        // Picasso keeps targets weakly, so the pending map holds them until they finish.
        pending[uri] = target
        request(uri).into(target)
    }

    private fun loadDirect(uri: String, view: ImageView) {
        // A new load into the same view cancels the earlier one, which then never answers.
        val token = Any()
        if (directViews.put(view, token) == null) directLoads++
        request(uri).placeholder(placeholderResId).into(view, object : com.squareup.picasso.Callback {
            // A picture in memory is answered at once, inside the list's layout: idle is told after it.
            override fun onSuccess() { view.post { endDirect(view, token) } }

            override fun onError(e: Exception?) = endDirect(view, token)
        })
    }

    private fun endDirect(view: ImageView, token: Any) {
        if (directViews[view] !== token) return
        directViews.remove(view)
        onDirectEnded()
    }

    private fun request(uri: String) = Picasso.get().load(uri).apply {
        val size = size
        if (size != null) resize(size.width.toInt(), size.height.toInt()).centerCrop()
    }

    private fun onLoadEnded(uri: String) {
        pending.remove(uri)
        if (pending.isEmpty() && directLoads == 0) onIdle.dispatch(null)
    }

    private fun onDirectEnded() {
        directLoads--
        if (pending.isEmpty() && directLoads == 0) onIdle.dispatch(null)
    }

    fun dispose() {
        isDisposed = true
        for (target in pending.values) Picasso.get().cancelRequest(target)
        pending.clear()
        cache.evictAll()
        onIdle.removeAll()
        onThumbnailReady.removeAll()
    }

    companion object {
        /**
         * Where the thumbnail of [item] is read: its own url, the app's assets for the native
         * landscapes, the photo of the user's own landscapes; null when it has none.
         */
        @JvmStatic
        fun uriOf(item: LandscapeViewItem): String? {
            item.thumbnailUrl?.takeIf { it.isNotEmpty() }?.let { return it.replace("assets://", "file:///android_asset/") }
            val id = item.landscapeId
            if (NativeLandscapeIds.isNative(id)) {
                return "file:///android_asset/landscape/thumbnail/${NativeLandscapeIds.findShortId(id)}.jpg"
            }
            if (LandscapeInfo.isLocal(id)) return "$id/photo.jpg"
            return null
        }
    }
}
