/*
 * Wraps a Yandex BannerAdSize as AdSize2, converting its dp width and height to pixels with
 * DebugFlags.dpToPx at construction.
 */
package ads

import com.yandex.mobile.ads.banner.BannerAdSize
import adcore.AdSize2
import geometry.DebugFlags

class YandexBannerSize(private val adSize: BannerAdSize): AdSize2(adSize) {
    init {
        width = DebugFlags.dpToPx(adSize.width)
        height = DebugFlags.dpToPx(adSize.height)
    }
}
