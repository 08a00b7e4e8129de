package advertising

import adcore.AdRequestBuilder
import ads.AdMobRequestBuilder
import ads.AppOpenAdProvider
import ads2.AdController
import android.content.Context

/** The platform's own ad service, AdMob: app-open ads and their requests. */
class AdPlatform private constructor() {
    fun createAppOpenAd(context: Context): AdController = AppOpenAdProvider(context)

    fun createRequestBuilder(): AdRequestBuilder = AdMobRequestBuilder()

    companion object {
        private val instance = AdPlatform()

        fun getInstance(): AdPlatform = instance
    }
}
