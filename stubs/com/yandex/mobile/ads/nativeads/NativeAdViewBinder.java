/*
 * Stand-in for the Yandex Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "no fill" through the failure callback.
 */
package com.yandex.mobile.ads.nativeads;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/** Which view of a NativeAdView shows which asset of the ad. */
public class NativeAdViewBinder {
    private final NativeAdView nativeAdView;
    private final Map<String, View> assetViews;

    private NativeAdViewBinder(NativeAdView nativeAdView, Map<String, View> assetViews) {
        this.nativeAdView = nativeAdView;
        this.assetViews = assetViews;
    }

    public static class Builder {
        private final NativeAdView nativeAdView;
        private final Map<String, View> views = new LinkedHashMap<>();

        public Builder(NativeAdView nativeAdView) {
            this.nativeAdView = nativeAdView;
        }

        private Builder put(String asset, View view) {
            views.put(asset, view);
            return this;
        }

        public Builder setAgeView(View view) { return put("age", view); }
        public Builder setBodyView(View view) { return put("body", view); }
        public Builder setCallToActionView(View view) { return put("call_to_action", view); }
        public Builder setDomainView(View view) { return put("domain", view); }
        public Builder setFaviconView(View view) { return put("favicon", view); }
        public Builder setFeedbackView(View view) { return put("feedback", view); }
        public Builder setIconView(View view) { return put("icon", view); }
        public Builder setMediaView(MediaView view) { return put("media", view); }
        public Builder setPriceView(View view) { return put("price", view); }
        public Builder setRatingView(View view) { return put("rating", view); }
        public Builder setReviewCountView(View view) { return put("review_count", view); }
        public Builder setSponsoredView(View view) { return put("sponsored", view); }
        public Builder setTitleView(View view) { return put("title", view); }
        public Builder setWarningView(View view) { return put("warning", view); }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder(nativeAdView, new LinkedHashMap<>(views));
        }
    }
}
