/*
 * Adapts the Google AdView banner to the NetworkAdapter base class. The base constructor gets
 * "huawei" when the app's store is Huawei and "admob" otherwise. Setters forward directly to the
 * single AdView, and createView returns that same view for placing in a layout. destroy, pause and
 * resume forward lifecycle calls to it. A request of the wrong type is reported rather than
 * thrown, and the nested listener turns Google listener events into AdListener2 calls.
 */
package ads

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.reporting.Crashlytics as ErrorReporter
import ads2.NetworkAdapter
import cc.AppComponents
import distribution.Store
import adcore.AdListener2
import adcore.AdRequest2
import adcore.AdSize2

class BannerAdView(context: Context): NetworkAdapter(if (AppComponents.store == Store.HUAWEI) "huawei" else "admob") {
    private val adView: AdView = AdView(context)
    private var visible: Boolean = true
    private var adSize: AdSize2? = null;

    override fun setAdSize(value: AdSize2?) {
        // A null size is rejected, and a size whose getNative() is not a Google AdSize fails the
        // cast below.
        if (value == null) throw IllegalStateException("Required value was null.")
        this.adSize = value
        adView.setAdSize(value.getNative() as AdSize)
    }

    override fun setAdUnitId( value: String) {
        adView.setAdUnitId(value)
    }

    override fun setId(id: Int) {
        adView.id = id
    }

    override fun setAdListener(listener: AdListener2?) {
        // A null listener is ignored, so any listener set earlier stays in place.
        if (listener == null) {
            return
        }
        adView.adListener = BannerAdListener(listener)

    }

    override fun setVisible(value: Boolean) {
        // The early return skips redundant visibility writes. INVISIBLE rather than GONE keeps the
        // banner's space in the layout.
        if (this.visible == value) {
            return
        }
        this.visible = value
        adView.visibility = if (value) View.VISIBLE else View.INVISIBLE
    }

    override fun createView(): View {
        return adView
    }

    override fun loadAd(request: AdRequest2) {
        // A request that does not wrap a Google AdRequest is sent to ErrorReporter and no load
        // happens, instead of the exception reaching the caller.
        try {
            adView.loadAd(request.getAdRequest() as AdRequest)
        } catch (e: ClassCastException) {
            ErrorReporter.report(e)
        }
    }
    override fun getMediationAdapterName(): String? {
        // Returns null when the AdView has no response info yet.
        return adView.getResponseInfo()?.getMediationAdapterClassName();
    }

    override fun destroy() {
        adView.destroy()
    }

    override fun pause() {
        adView.pause()
    }

    override fun resume() {
        adView.resume()
    }

    internal class BannerAdListener(private val delegate: AdListener2): AdListener() {
        override fun onAdClicked() {
            delegate.onAdClicked()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            // Only these four SDK codes get a readable message; any other code gets an empty
            // message, but the numeric code is still passed on.
            val message = when (error.code) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Internal error"
                AdRequest.ERROR_CODE_INVALID_REQUEST -> "Invalid request"
                AdRequest.ERROR_CODE_NETWORK_ERROR -> "Network Error"
                AdRequest.ERROR_CODE_NO_FILL -> "No fill"
                else -> ""
            }
            delegate.onAdFailedToLoad(error.code, message)
        }

        override fun onAdLoaded() {
            val data = Bundle()
            delegate.onAdLoaded()
        }

       override fun onAdImpression() {
            delegate.onAdImpression()
        }

        override fun onAdClosed() {
            delegate.onAdClosed()
        }

        override fun onAdOpened() {
            delegate.onAdOpened()
        }
    }
}
