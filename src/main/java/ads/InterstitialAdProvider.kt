/*
 * Loads and shows Google interstitial ads for one fixed unit id and reports events to an optional
 * AdListener2. load sets loading and routes the SDK results to onLoaded or onLoadFailed, which
 * update the flags and store the ad. show needs the stored ad and attaches a full-screen callback.
 * As soon as the ad is displayed, the callback clears the reference and the loaded flag, so each
 * show needs a fresh load. Every listener call uses a safe call, so events are dropped while no
 * listener is set.
 */
package ads

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import ads2.AppOpenAd2
import geometry.AppContext
import adcore.AdListener2
import adcore.AdRequest2
import rs.core.severe

class InterstitialAdProvider(private val id: String): AppOpenAd2 {
    private var interstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd? = null
    var listener: AdListener2? = null
        private set

    private var loaded: Boolean = false
    private var loading: Boolean = false

    override fun isLoaded(): Boolean {
        return loaded
    }

    override fun isLoading(): Boolean {
        return loading
    }

    /**
     * loaded is not reset here, so an ad loaded earlier is still reported as loaded while a new
     * request runs. The application context is used, not an activity.
     */
    override fun load(request: AdRequest2) {
        this.loading = true
        InterstitialAd.load(AppContext.getContext(), this.id, request.getAdRequest() as com.google.android.gms.ads.AdRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(nativeAd: com.google.android.gms.ads.interstitial.InterstitialAd) {
                onLoaded(nativeAd)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                onLoadFailed(error)
            }
        })
    }

    override fun show(activity: Activity) {
        // Throws when no ad has loaded, or when the ad was already displayed and cleared.
        val ad = this.interstitialAd?: throw IllegalStateException("Required value was null.")
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                listener?.onAdClosed()
                // Detaching the callback after dismissal stops this ad instance from sending
                // further events through it.
                ad.fullScreenContentCallback = null
            }

            override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) {
                // A failed show is only logged. The ad, the loaded flag and the listener are left
                // untouched, and the listener gets no onAdClosed.
                severe("onAdFailedToShowFullScreenContent(), adError=$error")
            }

            override fun onAdImpression() {
                listener?.onAdImpression()
            }

            override fun onAdShowedFullScreenContent() {
                listener?.onAdOpened()
                // The ad is cleared on display rather than on dismissal, so isLoaded turns false
                // as soon as the ad is on screen.
                interstitialAd = null
                loaded = false
            }
        }
        ad.show(activity)
    }

    override fun setListener(adListener: AdListener2?) {
        this.listener = adListener
    }

    /**
     * Only loading is cleared on failure; loaded and any stored ad stay as they were.
     */
    fun onLoadFailed(error: LoadAdError) {
        this.loading = false
        // This matches the banner mapping: an unrecognised code reaches the listener with an empty
        // message.
        val message = when (error.code) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Internal error"
            AdRequest.ERROR_CODE_INVALID_REQUEST -> "Invalid request"
            AdRequest.ERROR_CODE_NETWORK_ERROR -> "Network Error"
            AdRequest.ERROR_CODE_NO_FILL -> "No fill"
            else -> ""
        }
        listener?.onAdFailedToLoad(error.code, message)
    }

    fun onLoaded(nativeAd: com.google.android.gms.ads.interstitial.InterstitialAd) {
        this.loading = false
        this.loaded = true
        this.interstitialAd = nativeAd
        listener?.onAdLoaded()
    }
}
