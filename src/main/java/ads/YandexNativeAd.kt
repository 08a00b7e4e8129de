/*
 * Exposes a loaded Yandex native ad through NativeAd2 by mapping its assets onto the shared
 * getters: the title serves as advertiser, the age serves as store, and there is no headline or
 * price.
 */
package ads

import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdAssets
import ads2.NativeAd2
import geometry.AppContext

class YandexNativeAd(private val nativeAd: NativeAd)
    : NativeAd2 {

    val assets: NativeAdAssets get() = getNativeAd().adAssets

    override fun getNativeAd(): NativeAd = nativeAd
    override fun getHeadline2(): String? = null
    override fun getAdvertiser2(): String? = assets.title
    override fun getPrice(): String? = null
    override fun getIcon(): NativeAd2.NativeAdIcon = YandexIconImage(AppContext.get(), assets.icon)
    override fun getStore(): String? = assets.age
    /**
     * The Float rating becomes a Double, and a missing rating gives NaN rather than null.
     */
    override fun getStarRating2(): Double? = assets.rating?.toDouble() ?: Double.NaN
    override fun getBody(): String? = assets.body
    override fun getCallToAction(): String? = assets.callToAction

    /**
     * Parses the review count string: "12" gives 12, while a missing or non-numeric value such as
     * "1.2k" gives 0.
     */
    override fun getAdTypeCode(): Int {
        return try {
            Integer.parseInt(assets.reviewCount ?: return 0)
        } catch (e: NumberFormatException) {
            0
        }
    }

    override fun destroy() {
        // do nothing
    }
}
