/*
 * Supplies a Yandex native ad icon as a Drawable and returns null when there is no image or
 * bitmap. The context's resources set the density of the bitmap drawable.
 */
package ads

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.yandex.mobile.ads.nativeads.NativeAdImage
import ads2.NativeAd2

class YandexIconImage(
    private val context: Context,
    private val image: NativeAdImage?
) : NativeAd2.NativeAdIcon {
    override fun getDrawable(): Drawable? {
        val bitmap = image?.bitmap ?: return null
        return BitmapDrawable(context.resources, bitmap)
    }
}
