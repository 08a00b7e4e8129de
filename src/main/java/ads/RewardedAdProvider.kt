/*
 * Loads and shows one rewarded ad at a time for a numeric slot id behind RewardedAd2. load creates
 * a fresh g_2, registers a listener object on it and then calls g(). The listener's c and e report
 * load success or failure to the load callback. Its a, d and f report open, close and earned
 * reward to the callback given to showAd. showAd must come after a successful load, because the
 * listener reads rewardedAdCallback, which is lateinit and set only in showAd.
 */
package ads

import android.app.Activity
import ads2.RewardedAd2
import geometry.AppContext
import adcore.AdRequest2
import ads.Controller as RewardedAdCallback
import l2.f_2
import l2.g_2

class RewardedAdProvider(private val slotId: Int): RewardedAd2 {
    private var rewardedAd: g_2? = null
    private lateinit var rewardedAdCallback: RewardedAdCallback

    override fun isLoaded(): Boolean {
        return loaded
    }

    override fun showAd(activity: Activity, callback: RewardedAdCallback) {
        // Throws unless a load succeeded and no open, close or failure event has cleared the ad
        // since.
        val ad = rewardedAd ?: throw IllegalStateException("Required value was null.")
        this.rewardedAdCallback = callback
        ad.k()
    }

    private var loaded: Boolean = false

    override fun load(request: AdRequest2, loadCallback: RewardedLoadCallback) {
        val ad = g_2(this.slotId, AppContext.getContext())
        ad.n(object : g_2.c_2 {
            override fun a(ad: g_2) {
                loaded = false
                rewardedAd = null
                // The ad is cleared as soon as it opens, so the same ad cannot be shown twice.
                rewardedAdCallback.onRewardedAdOpened()
            }

            override fun b(ad: g_2) {
                // unused
            }

            override fun c(ad: g_2) {
                loaded = true
                rewardedAd = ad
                loadCallback.onRewardedAdLoaded()
            }

            override fun d(ad: g_2) {
                loaded = false
                rewardedAd = null
                rewardedAdCallback.onRewardedAdClosed()
            }

            // loaded is cleared here together with the ad.
            override fun e(error: o2.b_2, ad: g_2) {
                loaded = false
                rewardedAd = null
                loadCallback.onRewardedAdFailedToLoad(error.code)
            }

            // Each reward is wrapped in a new RewardItemWrapper before it reaches the show
            // callback.
            override fun f(reward: f_2, ad: g_2) {
                val rewardItem = RewardItemWrapper(reward)
                rewardedAdCallback.onUserEarnedReward(rewardItem)
            }
        })
        ad.g()
    }

}
