/*
 * Stand-in for the Yandex Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "no fill" through the failure callback.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

/** A banner view; it stays empty, and each load ends in onAdFailedToLoad with "no fill". */
public class BannerAdView extends FrameLayout {
    private BannerAdSize adSize;
    private String adUnitId;
    private BannerAdEventListener listener;
    private boolean destroyed;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdSize(BannerAdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequestError.postNoFill(error -> {
            if (!destroyed && listener != null) listener.onAdFailedToLoad(error);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
