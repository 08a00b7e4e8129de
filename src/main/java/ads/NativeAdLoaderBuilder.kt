/*
 * Fluent builder around Google AdLoader.Builder for one unit id; each configuration step returns
 * the same builder. forNativeAd wraps every delivered NativeAd in NativeAdWrapper before passing
 * it to the listener, and it also sets fixed native options. withAdListener adapts AdListener2
 * events to the SDK listener. build wraps the SDK loader in AdLoaderWrapper, so configuration
 * calls belong before build.
 */
package ads

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdOptions
import adcore.AdListener2
import adcore.NativeAdBuilder
import adcore.NativeAdLoadListener
import adcore.NativeAdLoader

class NativeAdLoaderBuilder(context: Context, unitId: String): NativeAdBuilder {
    private val builder: AdLoader.Builder = AdLoader.Builder(context, unitId)

    override fun forNativeAd(onLoadListener: NativeAdLoadListener): NativeAdBuilder {
        // Requests custom mute-this-ad support and places the AdChoices icon in the top-right
        // corner. Each call to forNativeAd registers a new load listener together with these
        // options.
        builder
                .forNativeAd {
                    onLoadListener.onNativeAdLoaded(NativeAdWrapper(it))
                }
                .withNativeAdOptions(
                        NativeAdOptions.Builder().setRequestCustomMuteThisAd(true)
                               .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                                .build())
        return this
    }

    override fun withAdListener(adListener: AdListener2): NativeAdBuilder {
        builder.withAdListener(NativeLoaderAdListener(adListener))
        return this
    }

    override fun build(): NativeAdLoader {
        return AdLoaderWrapper(builder.build())
    }

    internal class NativeLoaderAdListener(private val adListener: AdListener2) : AdListener() {
        override fun onAdClicked() {
            adListener.onAdClicked()
        }

        override fun onAdClosed() {
            adListener.onAdClosed()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            // Unlike the banner and interstitial adapters, this passes the SDK's own error message
            // through instead of mapping the code.
            adListener.onAdFailedToLoad(error.code, error.message)
        }

        override fun onAdImpression() {
            adListener.onAdImpression()
        }

        override fun onAdLoaded() {
            adListener.onAdLoaded()
        }

        override fun onAdOpened() {
            adListener.onAdOpened()
        }

    }
}
