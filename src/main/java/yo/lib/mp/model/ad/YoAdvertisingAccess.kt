package yo.lib.mp.model.ad

import ads.AdProvider

/**
 * The ad networks in use: the primary one (AdMob) and the one ads are requested from first, which
 * is the primary one unless the Russian network is chosen. Both are set when advertising starts.
 */
object YoAdvertisingAccess {
    var primaryAdvertising: AdProvider? = null
    var advertising: AdProvider? = null
}
