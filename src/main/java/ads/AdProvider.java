package ads;

import adcore.AdRequestBuilder;
import adcore.AdSize2;
import adcore.AdUnit;
import adcore.NativeAdBuilder;
import android.content.Context;
import errors.NotImplementedException;
import geometry.MpContext;

/**
 * One ad network: its id, its banner sizes, and the requests and ads it makes. Unit ids are given
 * in AdMob form; each network maps them to its own. A format that a network does not offer throws
 * NotImplementedException.
 */
public interface AdProvider {
    String getId();

    /** Sets the network up before its first request. */
    default void enable() {
    }

    default AdSize2 getDefaultSize() {
        return null;
    }

    default AdSize2 getMrecSize() {
        return null;
    }

    default AdSize2 getBannerSize() {
        return getDefaultSize();
    }

    /** The fixed size used where an adaptive banner is not wanted or can't be had. */
    default AdSize2 getFallbackBannerSize() {
        return getDefaultSize();
    }

    /** The adaptive banner size for a slot of the given width in dp. */
    AdSize2 createBannerSize(MpContext context, int width);

    default AdSize2 getSize(MpContext context, int width) {
        return createBannerSize(context, width);
    }

    AdRequestBuilder createNativeAdRequestBuilder();

    default AdRequestBuilder createRequestBuilder() {
        return createNativeAdRequestBuilder();
    }

    NativeAdBuilder createNativeAdBuilder(MpContext context, String admobUnitId);

    default NativeAdBuilder createNativeAdLoaderBuilder(MpContext context, String admobUnitId) {
        return createNativeAdBuilder(context, admobUnitId);
    }

    RewardedAd createRewardedAd(String admobUnitId);

    default InterstitialAd createInterstitial(String admobUnitId) {
        throw new NotImplementedException("No interstitials on " + getId());
    }

    default AdUnit createAdUnit(String admobUnitId) {
        throw new NotImplementedException("No ad units on " + getId());
    }

    default ConsentController createConsentController(Context context) {
        return new ConsentController();
    }
}
