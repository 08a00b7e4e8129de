/*
 * Wraps a Yandex rewarded-ad Reward as the shared RewardItem2 type.
 */
package ads

import com.yandex.mobile.ads.rewarded.Reward
import adcore.RewardItem2 as RewardValue

class YandexReward(private val reward: Reward) : RewardValue
