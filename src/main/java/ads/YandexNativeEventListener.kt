/*
 * Forwards Yandex native ad clicks, leaving the app and impressions to the loader's current ad
 * listener, and skips them when none is set. Returning to the app is ignored.
 */
package ads

import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.nativeads.NativeAdEventListener

class YandexNativeEventListener(private val adLoader: YandexNativeAdLoader) : NativeAdEventListener {
    override fun onAdClicked() {
        adLoader.adListener?.onAdClicked()
    }

    override fun onLeftApplication() {
        adLoader.adListener?.onAdLeftApplication()
    }

    override fun onReturnedToApplication() {
    }

    override fun onImpression(data: ImpressionData?) {
        adLoader.adListener?.onAdImpression()
    }
}
