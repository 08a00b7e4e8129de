/*
 * Collects Yandex request settings in a single AdRequest.Builder. prepare does nothing,
 * setLocation converts the location through DebugFlags, and build wraps the result in
 * YandexAdRequest. Because the builder is reused, a location set before one build carries over
 * into later builds.
 */
package ads

import com.yandex.mobile.ads.common.AdRequest
import targeting.AdLocation as GeoLocation
import adcore.AdRequest2
import adcore.AdRequestBuilder
import geometry.DebugFlags

class YandexAdRequestBuilder: AdRequestBuilder {
    private val builder = AdRequest.Builder();

    override fun prepare() {
    }

    override fun setLocation(location: GeoLocation) {
        builder.setLocation(DebugFlags.toAndroidLocation(location))
    }

    override fun build(): AdRequest2 {
        val adRequest = builder.build();
        return YandexAdRequest(adRequest);
    }
}
