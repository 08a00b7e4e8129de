/*
 * Stand-in for the Yandex Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "no fill" through the failure callback.
 */
package com.yandex.mobile.ads.common;

import android.location.Location;

public class AdRequest {
    private final Location location;

    private AdRequest(Location location) {
        this.location = location;
    }

    public static class Builder {
        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(location);
        }
    }
}
