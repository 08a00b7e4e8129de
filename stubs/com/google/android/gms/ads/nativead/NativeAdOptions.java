/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "No fill" through the failure callback.
 */
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    public static final int ADCHOICES_TOP_RIGHT = 1;

    private final boolean customMuteThisAdRequested;
    private final int adChoicesPlacement;

    private NativeAdOptions(boolean customMuteThisAdRequested, int adChoicesPlacement) {
        this.customMuteThisAdRequested = customMuteThisAdRequested;
        this.adChoicesPlacement = adChoicesPlacement;
    }

    public static class Builder {
        private boolean customMuteThisAdRequested;
        private int adChoicesPlacement = ADCHOICES_TOP_RIGHT;

        public Builder setRequestCustomMuteThisAd(boolean value) {
            customMuteThisAdRequested = value;
            return this;
        }

        public Builder setAdChoicesPlacement(int value) {
            adChoicesPlacement = value;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(customMuteThisAdRequested, adChoicesPlacement);
        }
    }
}
