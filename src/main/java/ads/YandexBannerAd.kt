/*
 * Wraps a Yandex BannerAdView as a NetworkAdapter named yandex. Callers configure the view through
 * the setters (unit id, size, view id and listener). They then call loadAd with a request wrapping
 * a Yandex AdRequest and place the view from createView in their layout. The nested adapter turns
 * Yandex banner events into AdListener2 calls. Pause and resume do nothing.
 */
package ads

import android.content.Context
import android.view.View
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import ads2.NetworkAdapter
import adcore.AdListener2
import adcore.AdRequest2
import adcore.AdSize2

class YandexBannerAd(private val context: Context) : NetworkAdapter("yandex") {
    private val bannerView: BannerAdView = BannerAdView(context)
    private var adSizeConfig: AdSize2? = null
    private var visible = true

    override fun getDescription(): String? {
        return null
    }

    override fun destroy() {
        bannerView.destroy()
    }

    override fun onPause() {
        // do nothing
    }

    override fun onResume() {
        // do nothing
    }

    /**
     * getRequest must return a Yandex AdRequest, otherwise the cast throws ClassCastException.
     */
    override fun loadAd(request: AdRequest2) {
        bannerView.loadAd(request.getRequest() as AdRequest)
    }

    /**
     * Passing null clears the banner's listener instead of wrapping it.
     */
    override fun setAdListener(listener: AdListener2?) {
        if (listener == null) {
            bannerView.setBannerAdEventListener(null)
        } else {
            bannerView.setBannerAdEventListener(BannerListenerAdapter(listener))
        }
    }

    /**
     * A null size throws IllegalStateException, and the wrapped size must be a Yandex
     * BannerAdSize.
     */
    override fun setAdSize(adSize: AdSize2?) {
        adSizeConfig = checkNotNull(adSize)
        bannerView.setAdSize(adSizeConfig!!.getSize() as BannerAdSize)
    }

    override fun setAdUnitId(value: String) {
        bannerView.setAdUnitId(value)
    }

    override fun setViewId(id: Int) {
        bannerView.id = id
    }

    /**
     * visible starts as true, so a first call to setVisible(true) does nothing. INVISIBLE keeps
     * the banner's layout space, unlike GONE.
     */
    override fun setVisible(isVisible: Boolean) {
        if (visible == isVisible) return

        visible = isVisible
        bannerView.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    override fun createView(): View = bannerView

    class BannerListenerAdapter(private val delegate: AdListener2) : BannerAdEventListener {
        override fun onAdClicked() {
            delegate.onAdClicked()
        }

        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
            delegate.onAdFailedToLoad(adRequestError.getCode(), adRequestError.getDescription())
        }

        override fun onAdLoaded() {
            delegate.onAdLoaded()
        }

        /**
         * A Yandex impression is reported to the listener as the ad being opened.
         */
        override fun onImpression(impressionData: ImpressionData?) {
            delegate.onAdOpened()
        }

        /**
         * Leaving and returning to the app are not forwarded to the listener.
         */
        override fun onLeftApplication() {
        }

        override fun onReturnedToApplication() {
        }
    }
}
