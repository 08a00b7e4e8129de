package adcore

/**
 * Loads native ads for one ad unit. Each implementation overrides one of the two load names; the
 * other calls it.
 */
interface NativeAdLoader {
    fun loadAd(request: AdRequest2): Unit = load(request)

    fun load(request: AdRequest2): Unit = loadAd(request)

    fun isLoading(): Boolean
}
