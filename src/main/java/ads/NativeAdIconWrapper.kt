package ads

import android.graphics.drawable.Drawable
import ads2.NativeAd2
import com.google.android.gms.ads.nativead.NativeAd

/** The icon of an AdMob native ad; an ad without an icon gives no drawable. */
class NativeAdIconWrapper(private val image: NativeAd.Image?) : NativeAd2.NativeAdIcon {
    override fun getDrawable(): Drawable? = image?.drawable
}
