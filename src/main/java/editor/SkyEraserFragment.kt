/*
 * Shows the photo with a mask bitmap over it and lets the finger clear the mask. When the photo
 * data arrives, a mask is built with maskSky unless one is already present, and both images are
 * shown. Each touch is scaled from view to mask pixels and passed to erase, which clears a round
 * area before the mask view is set again. onLoadComplete closes the activity once the data was
 * modified.
 */
package editor

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.color.HsvRange
import app.color.ImageColors
import app.localization.Localizer
import yo.app.R
import yo.skyeraser.mp.core.PhotoData

/**
 * The eraser screen: the sky of the photo is masked out by its colour (the top row's average),
 * the finger erases more of it, and Save keeps the photo and its mask as a landscape. The mask is
 * opaque where the landscape stays and clear where the sky shows.
 */
class SkyEraserFragment : PhotoDataFragment("SkyEraserFragment") {
    private var photoView: ImageView? = null
    private var maskView: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sky_eraser_fragment, container, false)

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        photoView = view.findViewById(R.id.photo)
        maskView = view.findViewById(R.id.mask)
        // Touches land on the photo view, but erase works in mask pixels, so onStroke rescales
        // them.
        photoView!!.setOnTouchListener { v, e -> onStroke(v, e) }
        view.findViewById<View>(R.id.save_button).setOnClickListener { checkLandscapeStorage(true) }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun getActionBarTitle(): String = Localizer.get("New landscape")

    override fun shouldLoadPhoto(): Boolean = true

    override fun onPhotoDataLoaded(photoData: PhotoData?) {
        super.onPhotoDataLoaded(photoData)
        val photo = photoData?.photo
        // A missing photo is reported as out of memory and nothing is shown.
        if (photo == null) {
            showOutOfMemoryDialog(requireActivity())
            return
        }
        // A mask that is already present is kept, so the auto mask and its flag are set only when
        // there is none.
        if (photoData.bitmap == null) {
            photoData.bitmap = maskSky(photo)
            photoData.landscapeInfo?.manifest?.defaultView?.wasSkyAutoMasked = true
        }
        photoView?.setImageBitmap(photo)
        maskView?.setImageBitmap(photoData.bitmap)
        showHintWithDuration(requireView().findViewById(R.id.toast_holder), Localizer.get("Erase the sky with your finger"), HINT_MS)
    }

    /** The editor finishes once the landscape is saved. */
    override fun onLoadComplete() {
        super.onLoadComplete()
        if (isModified) requireActivity().finish()
    }

    private fun onStroke(view: View, e: MotionEvent): Boolean {
        val mask = photoData?.bitmap ?: return false
        // Guards the divisions below against a view that has not been laid out yet.
        if (view.width == 0 || view.height == 0) return false
        // Batched historical points are erased too, so a fast stroke leaves no gaps; for example x
        // 540 on a 1080-wide view over a 2160-wide mask erases at 1080.
        for (i in 0 until e.historySize) erase(mask, e.getHistoricalX(i) * mask.width / view.width, e.getHistoricalY(i) * mask.height / view.height)
        erase(mask, e.x * mask.width / view.width, e.y * mask.height / view.height)
        // Setting the bitmap again makes the view redraw the changed mask.
        maskView?.setImageBitmap(mask)
        return true
    }

    /** Clears the mask in a round brush around the point. */
    private fun erase(mask: Bitmap, x: Float, y: Float) {
        val r = BRUSH_RADIUS
        // Only the brush's bounding box is scanned, clamped to the mask; with r 24 at (10, 10)
        // that is 0..34 on both axes.
        val left = maxOf(0, (x - r).toInt())
        val top = maxOf(0, (y - r).toInt())
        val right = minOf(mask.width - 1, (x + r).toInt())
        val bottom = minOf(mask.height - 1, (y + r).toInt())
        for (py in top..bottom) for (px in left..right) {
            if ((px - x) * (px - x) + (py - y) * (py - y) <= r * r) mask.setPixel(px, py, Color.TRANSPARENT)
        }
    }

    companion object {
        private const val SKY_TOLERANCE = 15
        private const val BRUSH_RADIUS = 24f
        private const val HINT_MS = 3000L
        private val LANDSCAPE = Color.BLACK

        /** The sky masked out of the photo by its colour: the sky clear, the rest opaque. */
        fun maskSky(photo: Bitmap): Bitmap {
            val range = HsvRange(SKY_TOLERANCE)
            // The HSV range is built from the photo's average colour with SKY_TOLERANCE.
            range.updateFromColor(ImageColors.averageColor(photo))
            val min = range.minHsv
            val max = range.maxHsv
            val w = photo.width
            val h = photo.height
            val pixels = IntArray(w * h)
            photo.getPixels(pixels, 0, w, 0, 0, w, h)
            val hsv = FloatArray(3)
            for (i in pixels.indices) {
                Color.colorToHSV(pixels[i], hsv)
                // A pixel counts as sky only when its hue, saturation and value all fall inside
                // the range.
                val sky = (0..2).all { hsv[it] >= min[it] && hsv[it] <= max[it] }
                pixels[i] = if (sky) Color.TRANSPARENT else LANDSCAPE
            }
            // ARGB_8888 keeps the alpha channel that tells clear sky from opaque landscape.
            val mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            mask.setPixels(pixels, 0, w, 0, 0, w, h)
            return mask
        }
    }
}
