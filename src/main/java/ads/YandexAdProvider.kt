/*
 * Factory for Yandex ad objects behind AdViewFactory, identified by the id "yandex". enable
 * initializes the Yandex Mobile Ads SDK once, and skips that step when DebugFlags.isTest is set.
 * The create methods build banner, native, ad-unit and request adapters. The unit ids they receive
 * are AdMob ids, mapped to Yandex ids through YoModel.ad.resolveUnitId before use.
 * createInterstitial returns null, and no MREC or default size is offered.
 */
package ads

import android.content.Context
import android.view.LayoutInflater
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.nativeads.NativeAdView
import ads2.AdController
import ads2.AdViewFactory
import ads2.NativeAdView2
import ads2.NetworkAdapter
import adviews.R
import geometry.AppContext
import geometry.DebugFlags
import geometry.MpContext
import adcore.AdRequestBuilder
import adcore.AdSize2
import adcore.AdUnit
import ads.InterstitialAd as InterstitialAdapter
import adcore.NativeAdBuilder
import ads.RewardedAd as RewardedAdLoader
import yo.lib.mp.model.YoModel

class YandexAdProvider: AdViewFactory {
    override fun getId(): String {
        return "yandex"
    }
    private var enabled = false

    override fun enable() {
        // The guard turns repeated enable calls into no-ops. The flag is set even when the test
        // flag skips initialization.
        if (enabled) return
        enabled = true
        if (!DebugFlags.isTest) {
            MobileAds.initialize(AppContext.getContext()) { }
        }
    }

    override fun getMrecSize(): AdSize2? {
        return null
    }

    override fun getDefaultSize(): AdSize2? {
        return null
    }

    override fun createBanner(context: Context): NetworkAdapter {
        return YandexBannerAd(context);
    }

    override fun createInterstitial(context: Context): InterstitialAdapter? {
        return null
    }

    override fun createRewarded(context: Context): AdController {
        TODO("no")
    }

    override fun createAdUnit(admobUnitId: String): AdUnit {
        // The result is a YandexRewardedAdapter built for the resolved Yandex id.
        val adUnitId = YoModel.ad.resolveUnitId("yandex", admobUnitId)
        return YandexRewardedAdapter(adUnitId)
    }

    override fun createBannerSize(mpContext: MpContext, width: Int): AdSize2 {
        // The sticky size is computed from the context and the given width. YandexBannerSize then
        // converts its dp dimensions to pixels.
        val adSize = BannerAdSize.stickySize(mpContext.getContext(), width);
        return YandexBannerSize(adSize)
    }

    override fun createRewardedAd(id: String): RewardedAdLoader {
        TODO("no")
    }

    override fun createNativeAdBuilder(context: MpContext, admobUnitId: String): NativeAdBuilder {
        val adUnitId = YoModel.ad.resolveUnitId("yandex", admobUnitId)
        return YandexNativeAdLoader(context.getContext(), adUnitId)
    }

    override fun createNativeAdView(layoutInflater: LayoutInflater): NativeAdView2 {
        // The Yandex native layout is inflated without a parent, and its root must be a
        // NativeAdView or the cast throws.
        return YandexNativeViewHolder(layoutInflater.inflate(R.layout.yandex_native_ad, null) as NativeAdView )
    }

    override fun createContentAdView(layoutInflater: LayoutInflater): NativeAdView2 {
        TODO("no")
    }

    override fun createNativeAdRequestBuilder(): AdRequestBuilder {
        return YandexAdRequestBuilder()
    }

    companion object
}
