/*
 * Builds AdMob ad requests behind the AdRequestBuilder interface and wraps the result in
 * AdMobAdRequest; location is ignored.
 */
package ads

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import targeting.AdLocation
import adcore.AdRequest2
import adcore.AdRequestBuilder

class AdMobRequestBuilder : AdRequestBuilder {
    private val builder: AdRequest.Builder = AdRequest.Builder()

    override fun setLocation(location: AdLocation) {
        // do nothing
    }

    /**
     * Adds the npa=1 network extra for the AdMob adapter, which asks for non-personalized ads.
     * Call it before build, because build snapshots the builder's current state.
     */
    override fun setNonPersonalized() {
        val extras = Bundle()
        extras.putString("npa", "1")

        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
    }

    override fun build(): AdRequest2 {
        return AdMobAdRequest(builder.build())
    }
}
