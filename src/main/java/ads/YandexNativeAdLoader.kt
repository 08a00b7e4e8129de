/*
 * Builds native ad loaders backed by a single Yandex NativeAdLoader for one unit id. When an ad
 * loads, that loader's listener wraps it in YandexNativeAd and passes it to the load listener. It
 * then notifies the ad listener and attaches YandexNativeEventListener for clicks and impressions.
 * Both listeners are read when each event arrives, so the setters still take effect after build.
 */
package ads

import android.content.Context
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration
import ads2.NativeAd2
import adcore.AdListener2
import adcore.NativeAdLoader as AdLoader
import adcore.NativeAdBuilder as AdLoaderBuilder
import adcore.AdRequest2
import adcore.NativeAdLoadListener as NativeLoadListener

class YandexNativeAdLoader(
    private val context: Context,
    private val unitId: String
) : AdLoaderBuilder {

    /**
     * Created during construction and shared by every loader that build returns.
     */
    private var loader: NativeAdLoader = createLoader(this, context)

    private var loadListener: NativeLoadListener? = null
    internal var adListener: AdListener2? = null
    /**
     * Set by load and cleared on either load result; isLoading reports this value.
     */
    private var loading: Boolean = false

    private fun createLoader(
        owner: YandexNativeAdLoader,
        context: Context
    ): NativeAdLoader {
        val loader = NativeAdLoader(context)
        loader.setNativeAdLoadListener(object : NativeAdLoadListener {
            override fun onAdFailedToLoad(error: AdRequestError) {
                owner.loading = false

                // Failures always report code 0 together with the Yandex error description.
                adListener?.onAdFailedToLoad(0, error.getDescription())
            }

            override fun onAdLoaded(nativeAd: NativeAd) {
                val ad: NativeAd2 = YandexNativeAd(nativeAd)

                // The load listener receives the ad before loading is cleared and before the ad
                // listener's onAdLoaded is called.
                loadListener?.onNativeAdLoaded(ad)
                owner.loading = false

                adListener?.onAdLoaded()

                nativeAd.setNativeAdEventListener(YandexNativeEventListener(this@YandexNativeAdLoader))
            }
        })
        return loader
    }

    override fun setLoadListener(onLoadListener: NativeLoadListener): AdLoaderBuilder {
        this.loadListener = onLoadListener
        return this
    }

    override fun setAdListener(onAdListener: AdListener2): AdLoaderBuilder {
        this.adListener = onAdListener
        return this
    }

    override fun build(): AdLoader {
        return object : AdLoader {
            override fun load(request: AdRequest2) {
                loading = true

                // The configuration is built only from the unit id and automatic image loading.
                val config = NativeAdRequestConfiguration.Builder(getUnitId())
                    .setShouldLoadImagesAutomatically(true)
                    .build()

                loader.loadAd(config)
            }

            override fun isLoading(): Boolean = loading
        }
    }

    fun getUnitId(): String {
        return unitId
    }
}
