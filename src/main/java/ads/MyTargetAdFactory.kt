package ads

import adcore.AdRequestBuilder
import adcore.AdSize2
import adcore.NativeAdBuilder
import ads2.AdController
import ads2.AdViewFactory
import ads2.NativeAdView2
import ads2.NetworkAdapter
import android.content.Context
import android.view.LayoutInflater
import errors.NotImplementedException
import geometry.MpContext
import yo.lib.mp.model.YoModel

/**
 * The myTarget network. Only its rewarded ads are part of this program; its other formats throw
 * NotImplementedException. AdMob unit ids map to myTarget slot numbers.
 */
class MyTargetAdFactory : AdViewFactory {
    override fun getId(): String = "myTarget"

    override fun createBannerSize(context: MpContext, width: Int): AdSize2? = null

    /** A myTarget load takes no request; the shared request is built and passed over. */
    override fun createNativeAdRequestBuilder(): AdRequestBuilder = AdMobRequestBuilder()

    override fun createRewardedAd(admobUnitId: String): RewardedAd =
        RewardedAdProvider(YoModel.ad.resolveUnitId(getId(), admobUnitId).toInt())

    override fun createNativeAdBuilder(context: MpContext, admobUnitId: String): NativeAdBuilder =
        throw NotImplementedException()

    override fun createBanner(context: Context): NetworkAdapter = throw NotImplementedException()

    override fun createRewarded(context: Context): AdController = throw NotImplementedException()

    override fun createInterstitial(context: Context): InterstitialAd? = null

    override fun createNativeAdView(inflater: LayoutInflater): NativeAdView2 = throw NotImplementedException()

    override fun createContentAdView(inflater: LayoutInflater): NativeAdView2 = throw NotImplementedException()
}
