/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "No fill" through the failure callback.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new LinkedHashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            networkExtras.put(adapter, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new LinkedHashMap<>(networkExtras));
        }
    }

    /** Posts a "No fill" error to the main thread, as the SDK reports its load results there. */
    public static void postNoFill(NoFillListener listener) {
        new android.os.Handler(android.os.Looper.getMainLooper())
                .post(() -> listener.onNoFill(new LoadAdError(ERROR_CODE_NO_FILL, "No fill")));
    }

    public interface NoFillListener {
        void onNoFill(LoadAdError error);
    }
}
