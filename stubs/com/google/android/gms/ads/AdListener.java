/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "No fill" through the failure callback.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {}

    public void onAdClosed() {}

    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdImpression() {}

    public void onAdLoaded() {}

    public void onAdOpened() {}
}
