package ads

import adcore.AdUnit

/** A Yandex rewarded ad unit, by its Yandex id. */
class YandexRewardedAdapter(private val adUnitId: String) : AdUnit {
    override fun getAdUnitId(): String = adUnitId
}
