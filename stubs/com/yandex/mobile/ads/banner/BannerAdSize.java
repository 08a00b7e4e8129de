/*
 * Stand-in for the Yandex Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "no fill" through the failure callback.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;

/** A banner size in dp. */
public class BannerAdSize {
    private final int width;
    private final int height;

    private BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner of the given width that sticks to the screen edge, at the standard 50 dp height. */
    public static BannerAdSize stickySize(Context context, int width) {
        return new BannerAdSize(width, 50);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
