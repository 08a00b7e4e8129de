package ads

import adcore.RewardItem2

/**
 * Hears what happens while a rewarded ad is shown. The reward arrives on its own, apart from the
 * dismissal. Networks report under either set of names; the second set passes to the first.
 */
interface Controller {
    fun onShowed()

    fun onFailedToShow(errorCode: Int)

    fun onReward(reward: RewardItem2)

    fun onDismissed()

    fun onRewardedAdOpened() = onShowed()

    fun onUserEarnedReward(reward: RewardItem2) = onReward(reward)

    fun onRewardedAdClosed() = onDismissed()
}
