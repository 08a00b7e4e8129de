package qe

import ads.AdProvider
import yo.lib.mp.model.ad.YoAdvertisingAccess

/** Hands out the primary ad network, once advertising has started. */
object AdViewFactoryProvider {
    fun get(): AdProvider = checkNotNull(YoAdvertisingAccess.primaryAdvertising) { "advertising is not started" }
}
