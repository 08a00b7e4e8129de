package yo.lib.mp.model.ad

import rs.core.event.EventSignal
import yo.lib.mp.model.YoModel

/**
 * Watching a rewarded video, with an interstitial to fall back on. onFinish tells how it ended.
 */
class RewardedVideoWithFallbackViewModel {
    val onFinish = EventSignal<FinishEvent>()

    class FinishEvent(val result: RewardedVideoResult)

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
