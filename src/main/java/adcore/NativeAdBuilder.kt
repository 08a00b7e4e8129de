package adcore

/**
 * Sets up a native ad loader: who hears the loaded ads and who hears the ad events. Each
 * implementation overrides one name of each pair; the other calls it.
 */
interface NativeAdBuilder {
    fun forNativeAd(listener: NativeAdLoadListener): NativeAdBuilder = setLoadListener(listener)

    fun setLoadListener(listener: NativeAdLoadListener): NativeAdBuilder = forNativeAd(listener)

    fun withNativeAdListener(listener: NativeAdLoadListener): NativeAdBuilder = forNativeAd(listener)

    fun withAdListener(listener: AdListener2): NativeAdBuilder = setAdListener(listener)

    fun setAdListener(listener: AdListener2): NativeAdBuilder = withAdListener(listener)

    fun build(): NativeAdLoader
}
