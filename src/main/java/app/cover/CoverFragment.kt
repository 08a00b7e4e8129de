/*
 * Displays a landscape cover in two stacked image views: a thumbnail loaded by Picasso into a
 * target, then a full cover bitmap shown over it. A view model taken from the parent fragment
 * drives loading through lambdas installed in onCreate. Thumbnail URIs go to loadThumbnail. Cover
 * URIs first try an offline-only Picasso lookup and, on a miss, fall back to CoverLoader, whose
 * result returns through onCoverLoaded. Both images get the same fill-and-crop matrix, built from
 * the display width and coverHeight minus topInset. onCreate must run before bindViews because it
 * sets viewModel, coverHeight and the callbacks, and onDestroy cancels the Picasso request, the
 * coroutine and the loader.
 */
package app.cover

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.android.BundleToMap
import app.android.MapToBundle
import app.ui.AnimationHelper
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import dispatch.MainDispatchers
import imaging.PicassoAwait
import viewmodel.LandscapeViewItem
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import landscape.cover.CoverViewModel
import loader.CoverLoader
import parcel.ParcelableMap
import resource.DimenIds
import resource.MenuItemIds
import rs.core.event.EventListener
import rs.core.event.EventListeners
import rs.core.log
import settings.AppFlags
import views.ViewUtils
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Shows the landscape cover: the thumbnail and then the full cover bitmap,
 * both scaled and cropped to the cover area with an image matrix.
 */
class CoverFragment : Fragment(R.layout.cover_fragment) {
    private lateinit var viewModel: CoverViewModel
    /**
     * Coroutine started by loadHighResCover, kept so onDestroy can cancel it.
     */
    private var coverJob: Job? = null
    /**
     * Read from resources in onCreate; minus topInset it gives the frame height used by both the
     * view layout params and the matrices.
     */
    private var coverHeight = 0
    private var topInset = 0
    private lateinit var thumbnailCover: ImageView
    private lateinit var landscapeCover: ImageView
    private var loadedBitmap: Bitmap? = null
    /**
     * When true, native landscapes are bottom-aligned and all others centered; when false, every
     * cover is centered vertically.
     */
    private var transformNative = true

    /**
     * One shared target, so cancelRequest(picassoTarget) can stop a pending thumbnail load before
     * a new thumbnail or the full cover is shown; the field also keeps the target reachable, since
     * Picasso holds targets only weakly.
     */
    private var picassoTarget: Target = CoverTarget()
    private var coverLoader: CoverLoader = CoverLoader()
    /**
     * Stored in a field so the same listener instance can be removed from isCoverReady in
     * onDestroy.
     */
    private val loadingListener: EventListener<Boolean> = EventListeners.of { event: Boolean -> this.onVisibilityChanged(event) }

    /**
     * Clears the loading flag on both success and failure, and applies the thumbnail matrix only
     * when a bitmap arrives.
     */
    private inner class CoverTarget : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
            viewModel.setIsLoading(false)
            if (bitmap == null) return
            applyThumbnailTransform(bitmap)
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            viewModel.setIsLoading(false)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }
    }

    /**
     * Applies transformation and sets bitmap to the landscape cover view.
     */
    private fun applyCoverTransform(bitmap: Bitmap) {
        log("CoverFragment", "applyCoverImageWithTransformation")
        landscapeCover.setImageBitmap(bitmap)
        // The full cover is sized to the display width, the same width the thumbnail uses.
        val frameWidth = resources.displayMetrics.widthPixels.toFloat()
        val scaleX = frameWidth / bitmap.width
        val frameHeight = (coverHeight - this.topInset).toFloat()
        val scaleY = frameHeight / bitmap.height
        // Taking the larger scale fills the frame on both axes and crops the overflow instead of
        // letterboxing; e.g. a 1920x1080 bitmap in a 1080x600 frame gives scaleX 0.5625, scaleY
        // 0.556, scale 0.5625, so the bitmap becomes 1080x607.5 with 7.5 px of vertical overflow.
        val scale = max(scaleX, scaleY)
        val matrix = Matrix()
        matrix.setScale(scale, scale)

        val scaledWidth = bitmap.width * scale
        val scaledHeight = bitmap.height * scale
        val translateX = scaledWidth - frameWidth
        val translateY = scaledHeight - frameHeight
        // Native landscapes shift up by the whole vertical overflow so their bottom edge lines up
        // with the frame; others shift by half to center. With 7.5 px overflow, that is -7.5
        // versus -3.75. Horizontal overflow is always centered.
        if (transformNative) {
            if (LandscapeInfo.isNative(viewModel.landscapeItem.landscapeId)) {
                matrix.postTranslate(translateX / 2f * -1, translateY * -1)
            } else {
                matrix.postTranslate(translateX / 2f * -1, translateY / 2f * -1)
            }
        } else {
            matrix.postTranslate(translateX / 2f * -1, translateY / 2f * -1)
        }
        // MATRIX scale type is required, or the view ignores imageMatrix.
        landscapeCover.scaleType = ImageView.ScaleType.MATRIX
        landscapeCover.imageMatrix = matrix
    }

    /**
     * Same math as applyCoverTransform, so the thumbnail and the full cover are framed identically
     * and the swap does not jump.
     */
    private fun applyThumbnailTransform(bitmap: Bitmap) {
        log("CoverFragment", "applyThumbnailBitmapWithTransformation")
        thumbnailCover.setImageBitmap(bitmap)
        val frameWidth = resources.displayMetrics.widthPixels.toFloat()
        val scaleX = frameWidth / bitmap.width.toFloat()
        val frameHeight = (coverHeight - this.topInset).toFloat()
        val scaleY = frameHeight / bitmap.height.toFloat()
        val scale = max(scaleX, scaleY)
        val matrix = Matrix()
        matrix.setScale(scale, scale)

        val scaledWidth = bitmap.width * scale
        val scaledHeight = bitmap.height * scale
        val translateX = scaledWidth - frameWidth
        val translateY = scaledHeight - frameHeight
        if (transformNative) {
            if (LandscapeInfo.isNative(viewModel.landscapeItem.landscapeId)) {
                matrix.postTranslate(translateX / 2f * -1, translateY * -1)
            } else {
                matrix.postTranslate(translateX / 2f * -1, translateY / 2f * -1)
            }
        } else {
            matrix.postTranslate(translateX / 2f * -1, translateY / 2f * -1)
        }
        thumbnailCover.scaleType = ImageView.ScaleType.MATRIX
        thumbnailCover.imageMatrix = matrix
    }

    private fun loadHighResCover(uri: String) {
        // Checks the offline cache first. On a hit it clears loading, cancels any pending
        // thumbnail, and shows the cover at once. On a miss it hands the item to coverLoader,
        // whose bitmap later arrives in onCoverLoaded.
        coverJob = lifecycleScope.launch(MainDispatchers.immediate(Dispatchers.Main)) {
            val bitmap = loadBitmapAsync(uri)
            if (bitmap != null) {
                viewModel.isLoading.value = false
                Picasso.get().cancelRequest(picassoTarget)
                showCover(bitmap, true)
            } else {
                // Avoids starting a second loader run while one is in progress; a null value here
                // would fail the Boolean cast.
                if (coverLoader.isLoading.value as Boolean) {
                    log("CoverFragment", "loadHighResCover: already loading")
                    return@launch
                }
                coverLoader.load(viewModel.landscapeItem)
            }
        }
    }

    /**
     * Loads the thumbnail with Picasso into the target, which applies the transformation.
     */
    private fun loadThumbnail(uri: String) {
        val path = uri.replace("assets://", "file:///android_asset/")
        // Cancels an earlier request so a stale thumbnail cannot arrive after this one.
        Picasso.get().cancelRequest(picassoTarget)
        // CoverTarget resets this on either success or failure.
        viewModel.isLoading.value = true
        Picasso.get().load(path).into(picassoTarget)
    }

    private fun logCoverEvent(name: String) {
        // Wired to viewModel.onOpenUrl; it only records the name in AppFlags.
        val flags = AppFlags.instance
        flags.lastCoverEvent = name
    }

    private fun onLoadCoverUri(uri: String) {
        loadHighResCover(uri)
    }

    private fun onLoadCoverForItem(item: LandscapeViewItem) {
        log("CoverFragment", "onLoadCoverForItem: $item")
        // Same duplicate-load guard as in loadHighResCover.
        if (coverLoader.isLoading.value as Boolean) {
            log("CoverFragment", "onLoadCoverForItem: already loading")
            return
        }
        coverLoader.load(item)
    }

    private fun setLoading(isLoading: Boolean) {
        viewModel.setIsLoading(isLoading)
    }

    private fun onVisibilityChanged(value: Boolean) {
        // Only a true isCoverReady notifies the view model; false is ignored.
        if (value) {
            viewModel.onCoverLoaded()
        }
    }

    private fun coverAssetUri(name: String): String {
        return "assets://landscape/cover/$name.jpg"
    }

    private suspend fun loadBitmapAsync(uri: String): Bitmap? {
        val path = uri.replace("assets://", "file:///android_asset/")
        // Runs on the IO dispatcher with only the OFFLINE network policy, so nothing is fetched
        // from the network; a null result is what sends loadHighResCover to the loader.
        return withContext(Dispatchers.IO) {
            PicassoAwait.await(
                Picasso.get()
                    .load(path)
                    .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE),
            )
        }
    }

    private fun showCover(bitmap: Bitmap, instantly: Boolean) {
        log("CoverFragment", "revealCoverWithBitmap: $bitmap")
        this.loadedBitmap = bitmap
        // Either way the matrix is applied before the view becomes visible, so the bitmap never
        // appears unscaled.
        if (instantly) {
            applyCoverTransform(bitmap)
            ViewUtils.setVisible(landscapeCover, true)
        } else {
            applyCoverTransform(bitmap)
            AnimationHelper(landscapeCover).fadeIn()
        }
    }

    private fun onCoverLoaded(bitmap: Bitmap?) {
        log("CoverFragment", "on cover loaded ok=" + (bitmap != null))
        viewModel.isLoading.value = false
        // A failed load marks the cover not ready and leaves the thumbnail in place.
        if (bitmap == null) {
            viewModel.isCoverReady.value = false
            return
        }
        Picasso.get().cancelRequest(picassoTarget)
        // The thumbnail drawable is cleared in bindViews, so if no thumbnail bitmap has arrived
        // yet there is nothing to fade over and the cover appears immediately; otherwise it fades
        // in.
        showCover(bitmap, thumbnailCover.drawable !is BitmapDrawable)
        // Setting true fires loadingListener, which calls viewModel.onCoverLoaded.
        viewModel.isCoverReady.value = true
    }

    fun bindViews(view: View) {
        viewModel.isCoverReady.addListener(this.loadingListener)
        thumbnailCover = view.findViewById(MenuItemIds.thumbnailCover)
        // The view height matches the frame height used in the matrices.
        thumbnailCover.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, coverHeight - this.topInset)

        landscapeCover = view.findViewById(MenuItemIds.landscapeCover)
        // Both views share one LayoutParams object and therefore the same size.
        landscapeCover.layoutParams = thumbnailCover.layoutParams
        // Hidden until showCover reveals it.
        ViewUtils.setVisible(landscapeCover, false)

        thumbnailCover.setImageDrawable(null)

        val args = requireArguments()
        // Called last because the view model may trigger loads that need both views bound; the
        // arguments come from newInstance.
        viewModel.onViewCreated(ParcelableMap(BundleToMap.fromBundle(args)))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("CoverFragment", "onCreate")
        coverHeight = resources.getDimensionPixelSize(DimenIds.coverHeight)
        // Scoped to the parent fragment, so the view model is shared with it rather than owned by
        // this fragment.
        viewModel = ViewModelProvider(requireParentFragment())[CoverViewModel::class.java]
        viewModel.nativeLandscapeThumbnailUriFactory = { name: String ->
            this.coverAssetUri(name)
        }
        viewModel.onLoadThumbnail = { uri: String ->
            this.loadThumbnail(uri)
        }
        viewModel.onOpenUrl = { name: String ->
            this.logCoverEvent(name)
        }
        viewModel.onLoadCover = { uri: String ->
            this.onLoadCoverUri(uri)
        }
        viewModel.onLoadCoverForItem = { item: LandscapeViewItem ->
            this.onLoadCoverForItem(item)
        }
        coverLoader.isLoading.onChange { isLoading: Boolean? ->
            setLoading(isLoading!!)
        }
        coverLoader.onLoaded.onChange { value: Bitmap? ->
            onCoverLoaded(value)
        }
    }

    override fun onDestroy() {
        log("CoverFragment", "onDestroy")
        Picasso.get().cancelRequest(picassoTarget)
        viewModel.isCoverReady.removeListener(this.loadingListener)
        viewModel.cancel()
        coverLoader.dispose()
        // Cancels the cover coroutine so it cannot touch views or the view model after
        // destruction.
        if (coverJob != null) {
            coverJob!!.cancel()
            coverJob = null
        }
        super.onDestroy()
    }

    companion object Factory {
        /**
         * bindViews reads these arguments with requireArguments, so the fragment must be created
         * through this factory.
         */
        fun newInstance(item: LandscapeViewItem): CoverFragment {
            val fragment = CoverFragment()
            val args = Bundle()
            // The item goes as a nested bundle, which the view model reads back as a map.
            args.putBundle("item", MapToBundle.toBundle(item.toMap()))
            fragment.arguments = args
            return fragment
        }
    }
}
