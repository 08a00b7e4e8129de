package yo.lib.mp.model.ad

import rs.core.event.EventListener
import rs.core.event.EventSignal
import yo.lib.mp.model.YoModel

/**
 * Watching a rewarded video, with an interstitial to fall back on. onFinish tells how it ended.
 */
class RewardedVideoWithFallbackViewModel {
    val onFinish = EventSignal<FinishEvent>()

    class FinishEvent(val result: RewardedVideoResult)

    private var isFinished = false
    private val onRewarded = EventListener<Unit?> { finish(RewardedVideoResult.REWARDED_WATCHED) }
    private val onRewardedClosed = EventListener<Unit?> { finish(RewardedVideoResult.REWARDED_SKIPPED) }
    private val onRewardedLoadError = EventListener<Unit?> { fallback() }
    private val onInterstitialLoadFinish = EventListener<Any?> { fallback() }
    private val onInterstitialClosed = EventListener<Any?> { finish(RewardedVideoResult.INTERSTITIAL_WATCHED) }

    /**
     * Watches the rewarded video; when it fails to load, the interstitial stands in for it. With
     * neither to show (no fill), the watching ends skipped: nothing was watched.
     */
    fun watch() {
        val ad = YoModel.ad
        if (!ad.canRequestAds) return finish(RewardedVideoResult.SKIPPED)
        requestAdOwnersToLoad()
        val rewarded = ad.rewardedVideoOwner
        rewarded.onRewarded.add(onRewarded)
        rewarded.onAdClosed.add(onRewardedClosed)
        if (rewarded.rewardedAd == null) fallback() else rewarded.onAdLoadError.add(onRewardedLoadError)
    }

    private fun fallback() {
        if (isFinished) return
        val interstitial = YoModel.ad.interstitialOwner
        interstitial.onLoadFinish.remove(onInterstitialLoadFinish)
        when {
            interstitial.isLoading() -> interstitial.onLoadFinish.add(onInterstitialLoadFinish)
            interstitial.isLoaded() -> interstitial.onClosed.add(onInterstitialClosed)
            else -> finish(RewardedVideoResult.SKIPPED)
        }
    }

    private fun finish(id: Int) {
        if (isFinished) return
        isFinished = true
        val ad = YoModel.ad
        ad.rewardedVideoOwner.let { it.onRewarded.remove(onRewarded); it.onAdClosed.remove(onRewardedClosed); it.onAdLoadError.remove(onRewardedLoadError) }
        ad.interstitialOwner.let { it.onLoadFinish.remove(onInterstitialLoadFinish); it.onClosed.remove(onInterstitialClosed) }
        onFinish.dispatch(FinishEvent(RewardedVideoResult(id)))
    }

    companion object {
        /**
         * Starts loading the rewarded video and the fallback interstitial, each unless it is
         * already loaded or loading, so that both are ready when the user asks for a reward.
         */
        fun requestAdOwnersToLoad() {
            val ad = YoModel.ad
            if (!ad.canRequestAds) return
            val rewarded = ad.rewardedVideoOwner
            if (rewarded.rewardedAd == null && !rewarded.isLoading) rewarded.load()
            val interstitial = ad.interstitialOwner
            if (!interstitial.isLoaded() && !interstitial.isLoading()) interstitial.load()
        }
    }
}
