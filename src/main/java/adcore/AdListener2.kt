package adcore

/**
 * Events of one ad, passed on by the network adapters. Every event does nothing unless overridden.
 */
open class AdListener2 {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {}

    open fun onAdImpression() {}

    open fun onAdOpened() {}

    open fun onAdClicked() {}

    open fun onAdLeftApplication() {}

    open fun onAdClosed() {}
}
