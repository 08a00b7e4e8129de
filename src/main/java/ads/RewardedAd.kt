package ads

import adcore.AdRequest2

/** A rewarded ad of one ad unit. It is loaded until a show consumes it. */
interface RewardedAd {
    fun load(request: AdRequest2, callback: RewardedLoadCallback)

    fun isLoaded(): Boolean
}
