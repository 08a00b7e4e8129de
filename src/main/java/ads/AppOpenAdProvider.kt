/*
 * Loads and shows one app-open ad through the Google Mobile Ads SDK behind the AdController
 * interface. setCustomData must set the unit id before loadAd, because loadAd passes adUnitId
 * exactly as it stands. The load callback stores the ad and updates the loading and loaded flags.
 * show then needs that stored ad and attaches a full-screen callback. On dismissal that callback
 * clears the ad and the flags, so isLoaded reports false until the next successful load.
 */
package ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import ads2.AdController
import geometry.Platform
import adcore.AdRequest2

class AppOpenAdProvider(private val context: Context): AdController {
    private var appOpenAd: AppOpenAd? = null
    private var loading = false
    private var loaded = false
    private var showing = false
    private var loadTime: Long = 0
    var adUnitId: String = ""
        private set

    override fun isLoaded(): Boolean {
        return loaded
    }

    override fun show(activity: Activity, callback: AdController.FullScreenCallback) {
        // Calling show before a successful load, or after a dismissal has cleared the ad, throws
        // IllegalStateException with this message.
        val ad = checkNotNull(this.appOpenAd) { "nativeAd is null" }

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                appOpenAd = null
                showing = false
                loaded = false
                callback.onAdClosed()
            }

            // A failed show leaves appOpenAd and loaded unchanged, so the same ad is still
            // reported as loaded afterwards.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                callback.onFailedToShow(adError.code)
            }

            override fun onAdShowedFullScreenContent() {
                showing = true
                callback.onAdOpened()
            }
        }
        ad.show(activity)
    }

    override fun setCustomData(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    override fun loadAd(request: AdRequest2, callback: AdController.LoadCallback) {
        // loaded is cleared first, so isLoaded returns false while a new request is in flight. An
        // earlier appOpenAd reference stays until a successful load replaces it.
        this.loading = true
        this.loaded = false
        val loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                loading = false
                loaded = true
                appOpenAd = ad
                loadTime = Platform.currentTimeMillis()
                callback.onAdLoaded()
            }

            override fun onAdFailedToLoad(nativeError: LoadAdError) {
                loading = false
                loaded = false
                callback.onAdFailedToLoad(nativeError.code)
            }
        }

        // The request must wrap a Google AdRequest or the cast throws ClassCastException. The
        // orientation is fixed to portrait for every load.
        AppOpenAd.load(
            this.context,
            this.adUnitId,
            request.getAdRequest() as AdRequest,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            loadCallback
        )
    }
}
