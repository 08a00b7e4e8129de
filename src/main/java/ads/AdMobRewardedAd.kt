/*
 * Loads and shows an AdMob rewarded ad for one ad unit. load stores the loaded ad and sets the
 * flag that isLoaded reports. showAd requires that stored ad, attaches full-screen callbacks,
 * shows it, and forwards the reward and each outcome to the caller's callback. Every show outcome
 * clears the stored ad, so another load is needed before the next show.
 */
package ads

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import ads2.RewardedAd2
import geometry.AppContext
import adcore.AdRequest2
import ads.Controller as RewardedCallback
import ads.RewardedLoadCallback
import rs.core.severe

class AdMobRewardedAd(private val adUnitId: String) : RewardedAd2 {
    private var rewardedAd: RewardedAd? = null
    private var loaded = false

    /**
     * checkNotNull throws IllegalStateException when no ad is stored, including after any earlier
     * show.
     */
    override fun showAd(activity: Activity, callback: RewardedCallback) {
        val ad = checkNotNull(rewardedAd)

        // The content callback is set before show so that no event is missed. State is cleared as
        // soon as the ad is shown, so isLoaded already reports false while the ad is on screen.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                loaded = false
                rewardedAd = null

                callback.onDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                severe("onAdFailedToShowFullScreenContent(), adError=$adError")

                loaded = false
                rewardedAd = null

                callback.onFailedToShow(adError.code)
            }

            override fun onAdShowedFullScreenContent() {
                loaded = false
                rewardedAd = null

                val params = Bundle()
                callback.onShowed()
            }
        }

        ad.show(activity) { rewardItem ->
            dispatchReward(callback, rewardItem)
        }
    }

    companion object {
        /**
         * Wraps the SDK reward in RewardItemAdapter so the callback receives the shared reward
         * type.
         */
        private fun dispatchReward(callback: RewardedCallback, rewardItem: RewardItem) {
            val params = Bundle()
            callback.onReward(RewardItemAdapter(rewardItem))
        }
    }

    /**
     * The request must wrap an AdMob AdRequest, as AdMobRequestBuilder produces; any other object
     * makes the cast throw. A failed load also clears any earlier stored ad.
     */
    override fun load(request: AdRequest2, callback: RewardedLoadCallback) {
        RewardedAd.load(
            AppContext.get(),
            adUnitId,
            request.getRequest() as AdRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    loaded = true
                    this@AdMobRewardedAd.rewardedAd = rewardedAd

                    callback.onRewardedAdLoaded()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    loaded = false
                    rewardedAd = null

                    callback.onRewardedAdFailedToLoad(adError.code)
                }
            })
    }

    override fun isLoaded(): Boolean = loaded
}
