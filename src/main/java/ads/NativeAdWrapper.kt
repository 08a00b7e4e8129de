/*
 * Exposes a Google NativeAd through the NativeAd2 accessors. Each value is read from the wrapped
 * ad at call time, so a value is null when the ad lacks that asset. getAdTypeCode always reports
 * 0, and getStore always returns null.
 */
package ads

import com.google.android.gms.ads.nativead.NativeAd
import ads2.NativeAd2

class NativeAdWrapper(private val native: NativeAd): NativeAd2 {
    override fun getNativeAd(): NativeAd {
        return native
    }

    override fun getAdTypeCode(): Int {
        return 0
    }

    override fun getStarRating2(): Double? {
        return native.starRating
    }

    override fun getHeadline2(): String? {
        return native.headline
    }

    override fun getAdvertiser2(): String? {
        return native.advertiser
    }

    override fun getStore(): String? {
        return null
    }

    override fun destroy() {
        native.destroy()
    }

    override fun getBody(): String? {
        return native.body
    }

    override fun getCallToAction(): String? {
        return native.callToAction
    }

    override fun getIcon(): NativeAd2.NativeAdIcon? {
        // A new icon wrapper is built on every call, even when the ad's icon is null, so callers
        // get a non-null wrapper here.
        return NativeAdIconWrapper(native.icon)
    }

    override fun getPrice(): String? {
        return native.price
    }
}
