package yo.lib.mp.model.options

import app.time.TimeUtils
import components.AppComponents

/**
 * When the last popup (splash or interstitial) ad was shown and when an ad last offered the
 * unlimited version, in milliseconds; 0 when never.
 */
object AdsSettings {
    val psiDisplayTimestamp: Long
        get() = AppComponents.preferences().getLongValue("psi_display_timestamp")

    val psiBuyUnlimitedTimestamp: Long
        get() = AppComponents.preferences().getLongValue("psi_buy_unlimited_timestamp")

    fun timestampPsiDisplay() {
        AppComponents.preferences().putLong("psi_display_timestamp", TimeUtils.now())
    }

    fun timestampPsiBuyUnlimited() {
        AppComponents.preferences().putLong("psi_buy_unlimited_timestamp", TimeUtils.now())
    }
}
