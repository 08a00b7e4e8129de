package adsconfig

import yo.lib.mp.model.YoModel

/** Whether rewarded videos may be offered, to unlock landscapes for a while. */
object LiveButtonController {
    @JvmStatic
    fun isRewardedEnabled(): Boolean = YoModel.ad.canRequestAds
}
