package rewardedvideo

import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

/** The screen that plays a rewarded video for a landscape; model tells how the watching ended. */
class RewardedVideoScreen(val model: RewardedVideoWithFallbackViewModel) {
    fun dispose() {
        model.onFinish.removeAll()
    }
}
