/*
 * An ad provider that builds each ad format: native and content views from a layout inflater, and
 * banner, rewarded and interstitial ads from a Context.
 */
package ads2;

import android.content.Context;
import android.view.LayoutInflater;

import ads.AdProvider;
import ads.InterstitialAd;

public interface AdViewFactory extends AdProvider {

    public NativeAdView2 createNativeAdView(LayoutInflater inflater);

    public NativeAdView2 createContentAdView(LayoutInflater inflater);

    NetworkAdapter createBanner(Context context);

    AdController createRewarded(Context context);

    InterstitialAd createInterstitial(Context context);
}
