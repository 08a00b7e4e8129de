package ads

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import adcore.AdRequest2
import adcore.NativeAdLoader

/**
 * Exposes an AdMob AdLoader through the shared native-loader interface.
 */
class AdLoaderWrapper(private val native: AdLoader): NativeAdLoader {
    override fun loadAd(request: AdRequest2) {
        // Throws ClassCastException if the request was not built for AdMob.
        native.loadAd(request.getAdRequest() as AdRequest)
    }

    /**
     * Indicates if the AdLoader is in the process of loading ads.
     *
     * An AdLoader instance is not allowed to load more ads until the
     * listener has been notified of the current request's success or
     * failure. Use this property to check that a AdLoader instance is available.
     */
    override fun isLoading(): Boolean {
        return native.isLoading
    }
}
