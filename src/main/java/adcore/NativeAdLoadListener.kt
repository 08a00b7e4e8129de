package adcore

import ads2.NativeAd2

/** Hears each native ad that a loader brings. */
fun interface NativeAdLoadListener {
    fun onNativeAdLoaded(ad: NativeAd2)
}
