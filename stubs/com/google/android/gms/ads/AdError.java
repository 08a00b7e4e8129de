/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "No fill" through the failure callback.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError(code=" + code + ", message=" + message + ")";
    }
}
