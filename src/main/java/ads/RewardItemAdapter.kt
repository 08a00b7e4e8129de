package ads

import adcore.RewardItem2
import com.google.android.gms.ads.rewarded.RewardItem

/** Holds the reward of an AdMob rewarded ad. */
class RewardItemAdapter(private val rewardItem: RewardItem) : RewardItem2
