package ads

import com.yandex.mobile.ads.rewarded.Reward
import adnetwork.RewardValue

/**
 * Wraps a Yandex Reward as a RewardValue and adds no members of its own.
 */
class YandexReward(private val reward: Reward) : RewardValue
