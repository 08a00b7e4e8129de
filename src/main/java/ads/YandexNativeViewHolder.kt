/*
 * Binds a loaded Yandex native ad to a layout built on the Yandex NativeAdView. populateNativeAd
 * looks up each asset view by id, builds a NativeAdViewBinder and binds the ad to it, after which
 * the SDK fills the views. The getters return the same child views by id so callers can style
 * them. setNativeAd does nothing, so populateNativeAd is the only way to attach an ad.
 */
package ads

import android.content.res.Configuration
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.yandex.mobile.ads.nativeads.MediaView
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder
import ads2.NativeAd2
import ads2.NativeAdView2
import config.AppFlags
import geometry.AppContext
import yandexui.YandexViewIds

class YandexNativeViewHolder : NativeAdView2 {
    private val view: View
    private var nativeAd: NativeAd2? = null

    constructor(view: View) {
        this.view = view
    }

    /**
     * The holder's view must be a Yandex NativeAdView that contains the media view id, otherwise
     * the cast or !! throws.
     */
    override fun populateNativeAd(nativeAd: NativeAd2) {
        this.nativeAd = nativeAd

        val adView = view as NativeAdView
        val mediaView = adView.findViewById<MediaView>(YandexViewIds.media)!!

        val binder = NativeAdViewBinder.Builder(adView)
            .setAgeView(adView.findViewById(YandexViewIds.age))
            .setBodyView(adView.findViewById(YandexViewIds.body))
            .setCallToActionView(adView.findViewById(YandexViewIds.callToAction))
            .setDomainView(adView.findViewById(YandexViewIds.domain))
            .setFaviconView(adView.findViewById(YandexViewIds.favicon))
            .setFeedbackView(adView.findViewById(YandexViewIds.feedback))
            .setIconView(adView.findViewById(YandexViewIds.icon))
            .setMediaView(mediaView)
            .setPriceView(adView.findViewById(YandexViewIds.price))
            .setRatingView(adView.findViewById(YandexViewIds.rating))
            .setReviewCountView(adView.findViewById(YandexViewIds.reviewCount))
            .setSponsoredView(adView.findViewById(YandexViewIds.sponsored))
            .setTitleView(adView.findViewById(YandexViewIds.title))
            .setWarningView(adView.findViewById(YandexViewIds.warning))
            .build()

        // Orientation is read from the application context, and the wrapped ad must be a Yandex
        // NativeAd for the bind cast below.
        val orientation = AppContext.get().resources.configuration.orientation

        (nativeAd.getNativeAd() as NativeAd).bindNativeAd(binder)
        // A tablet in ORIENTATION_LANDSCAPE gets GONE, while a phone in landscape or a tablet in
        // portrait keeps the media VISIBLE. The check runs only when the ad is populated, so a
        // rotation takes effect only after the ad is bound again.
        mediaView.visibility = if (AppFlags.isTablet() && orientation == Configuration.ORIENTATION_LANDSCAPE) View.GONE else View.VISIBLE
    }

    override fun getRootView(): View? = null
    override fun isMediaLoaded(): Boolean = true
    /**
     * Getters using !! throw NullPointerException when the id is missing from the layout; the
     * nullable getters return null instead.
     */
    override fun getStoreView(): TextView = view.findViewById(YandexViewIds.title)!!
    override fun getHeadlineView(): TextView? = view.findViewById(YandexViewIds.feedback)
    override fun getStarRatingView(): RatingBar = view.findViewById(YandexViewIds.rating)!!
    override fun getAdvertiserView(): TextView = view.findViewById(YandexViewIds.reviewCount)!!
    override fun getPriceView(): TextView? = null
    override fun getBodyView(): TextView = view.findViewById(YandexViewIds.body)!!
    override fun getCallToActionView(): Button = view.findViewById(YandexViewIds.callToAction)!!
    override fun getIconView(): ImageView = view.findViewById(YandexViewIds.icon)!!
    override fun getView(): View = view

    override fun setNativeAd(nativeAd: NativeAd2) {
        // do nothing
    }

    /**
     * Only drops the ad reference and leaves the SDK views and binding as they are.
     */
    override fun destroy() {
        nativeAd = null
    }
}
