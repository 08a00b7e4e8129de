/*
 * Stand-in for the Yandex Mobile Ads SDK (not served by any registry); not the real SDK.
 * No ad is ever available here: every load reports "no fill" through the failure callback.
 */
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
