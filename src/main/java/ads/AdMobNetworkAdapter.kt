/*
 * Builds AdMob's parts for the ad layer. Each size wraps an AdMob AdSize, with its width and
 * height run through DebugFlags.dpToPx. Banners, interstitials, rewarded ads, request builders,
 * native loaders and native views each come from an AdMob-specific class. The context-based
 * interstitial gives null, and the context-based rewarded controller throws
 * NotImplementedException.
 */
package ads

import adcore.AdRequestBuilder
import adcore.AdSize2
import adcore.NativeAdBuilder
import ads2.AdController
import ads2.AdViewFactory
import ads2.NativeAdView2
import ads2.NetworkAdapter
import adviews.R
import android.content.Context
import android.view.LayoutInflater
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.nativead.NativeAdView
import errors.NotImplementedException
import geometry.DebugFlags
import geometry.MpContext

/** The AdMob network, the primary one. AdMob unit ids are used as they are. */
class AdMobNetworkAdapter : AdViewFactory {
    override fun getId(): String = "admob"

    /**
     * AdSize.BANNER is 320 by 50 dp before conversion.
     */
    override fun getDefaultSize(): AdSize2 = toAdSize2(AdSize.BANNER)

    /** A banner across the whole slot, at the standard banner height. */
    override fun createBannerSize(context: MpContext, width: Int): AdSize2 =
        toAdSize2(AdSize(width, AdSize.BANNER.height))

    /**
     * The AdSize itself is kept as the native object, so AdMob code can cast it back.
     */
    private fun toAdSize2(adSize: AdSize): AdSize2 = AdSize2(adSize).apply {
        width = DebugFlags.dpToPx(adSize.width)
        height = DebugFlags.dpToPx(adSize.height)
    }

    override fun createBanner(context: Context): NetworkAdapter = BannerAdView(context)

    override fun createInterstitial(admobUnitId: String): InterstitialAd = InterstitialAdProvider(admobUnitId)

    override fun createInterstitial(context: Context): InterstitialAd? = null

    override fun createRewarded(context: Context): AdController = throw NotImplementedException()

    override fun createRewardedAd(admobUnitId: String): RewardedAd = AdMobRewardedAd(admobUnitId)

    override fun createNativeAdRequestBuilder(): AdRequestBuilder = AdMobRequestBuilder()

    override fun createNativeAdBuilder(context: MpContext, admobUnitId: String): NativeAdBuilder =
        NativeAdLoaderBuilder(context.getContext(), admobUnitId)

    /**
     * Inflated without a parent; the caller adds the view.
     */
    override fun createNativeAdView(inflater: LayoutInflater): NativeAdView2 =
        AdMobNativeViewHolder(inflater.inflate(R.layout.admob_native_ad, null) as NativeAdView)

    /**
     * Content ads share the native ad layout and holder.
     */
    override fun createContentAdView(inflater: LayoutInflater): NativeAdView2 = createNativeAdView(inflater)
}
