/*
 * Stand-in for the Yandex Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "no fill" through the failure callback.
 */
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    private MobileAds() {}

    /** There is nothing to set up; the listener hears that initialization is complete. */
    public static void initialize(Context context, Runnable onInitializationCompleted) {
        new Handler(Looper.getMainLooper()).post(onInitializationCompleted);
    }
}
