package ads

/** Hears how a rewarded ad load ended; a failure carries the network's error code. */
interface RewardedLoadCallback {
    fun onRewardedAdLoaded()

    fun onRewardedAdFailedToLoad(errorCode: Int)
}
