/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "No fill" through the failure callback.
 */
package com.google.ads.mediation.admob;

/** The AdMob network adapter; the program names it only as the key of its network extras. */
public final class AdMobAdapter {
    private AdMobAdapter() {}
}
