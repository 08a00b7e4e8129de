/*
 * Stand-in for the Yandex Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "no fill" through the failure callback.
 */
package com.yandex.mobile.ads.common;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class AdRequestError {
    public static final int NO_FILL = 4;

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /** Posts a "no fill" error to the main thread, where the SDK reports its load results. */
    public static void postNoFill(Consumer<AdRequestError> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.accept(new AdRequestError(NO_FILL, "Ad request completed successfully, but there are no ads available.")));
    }
}
