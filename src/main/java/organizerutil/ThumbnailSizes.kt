package organizerutil

import android.app.Activity
import app.android.DimensionUtils
import commonres.Dimens

/**
 * The size of a landscape thumbnail in pixels: as many as fit three and a half across the screen,
 * at most 160 dp.
 */
class ThumbnailSizes {
    fun compute(activity: Activity): Int {
        val width = activity.resources.displayMetrics.widthPixels
        val margin = activity.resources.getDimensionPixelSize(Dimens.categoryItemMargin)
        val fit = ((width - margin) / 3.5f - margin).toInt()
        return minOf(fit, DimensionUtils.dpToPx(activity, 160))
    }

    companion object {
        @JvmField
        val instance = ThumbnailSizes()
    }
}
