/*
 * Adapts an AdMob NativeAdView to the NativeAdView2 interface. The constructor looks up each asset
 * child view by id and registers it with the AdMob view, so the SDK knows where the headline,
 * body, icon and other assets live. setNativeAd then hands the AdMob ad to that view. The getters
 * read the registered views back and cast them to the widget types the interface expects.
 */
package ads

import admobui.AdMobViewIds
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import errors.NotImplementedException
import ads2.NativeAd2
import ads2.NativeAdView2
import app.reporting.Crashlytics as ErrorReporter

class AdMobNativeViewHolder(nativeAdView: NativeAdView) : NativeAdView2 {
    private val nativeAdView: NativeAdView

    /**
     * Registration has to happen before setNativeAd, because the SDK uses the registered asset
     * views when the ad is attached. If an id is missing from the layout, findViewById returns
     * null and that asset stays unregistered.
     */
    init {
        this.nativeAdView = nativeAdView

        nativeAdView.setAdvertiserView(nativeAdView.findViewById(AdMobViewIds.advertiser))
        nativeAdView.setMediaView(nativeAdView.findViewById(AdMobViewIds.media))
        nativeAdView.setPriceView(nativeAdView.findViewById(AdMobViewIds.price))
        nativeAdView.setStarRatingView(nativeAdView.findViewById(AdMobViewIds.starRating))
        nativeAdView.setIconView(nativeAdView.findViewById(AdMobViewIds.icon))
        nativeAdView.setCallToActionView(nativeAdView.findViewById(AdMobViewIds.callToAction))
        nativeAdView.setBodyView(nativeAdView.findViewById(AdMobViewIds.body))
        nativeAdView.setHeadlineView(nativeAdView.findViewById(AdMobViewIds.headline))
    }

    override fun populateNativeAd(nativeAd: NativeAd2) {
        throw NotImplementedException()
    }

    private var loaded: Boolean = false

    /**
     * checkNotNull throws IllegalStateException when the layout has no advertiser view.
     */
    override fun getRootView(): View = checkNotNull(nativeAdView.advertiserView)
    override fun isMediaLoaded(): Boolean = loaded
    /**
     * These casts throw if the registered view is missing or is another widget class, so the
     * layout must supply each id with the matching widget type.
     */
    override fun getStoreView(): TextView = nativeAdView.headlineView as TextView
    override fun getHeadlineView(): TextView = nativeAdView.findViewById(AdMobViewIds.attribution)!!
    override fun getStarRatingView(): RatingBar = nativeAdView.starRatingView as RatingBar
    override fun getAdvertiserView(): TextView? = null
    override fun getPriceView(): TextView = nativeAdView.priceView as TextView
    override fun getBodyView(): TextView = nativeAdView.bodyView as TextView
    override fun getCallToActionView(): Button = nativeAdView.callToActionView as Button
    override fun getIconView(): ImageView = nativeAdView.iconView as ImageView
    override fun getView(): View = nativeAdView

    override fun destroy() {
        nativeAdView.destroy()
    }

    override fun setNativeAd(nativeAd: NativeAd2) {
        // An ad loaded by another network wraps a different object. That case is reported instead
        // of thrown, and the view keeps whatever ad it had before.
        if (nativeAd.getNativeAd() !is NativeAd) {
            ErrorReporter.report(IllegalStateException("Native ad mismatch. Probably myTarget/AdMob switch"))
        } else {
            nativeAdView.setNativeAd(nativeAd.getNativeAd() as NativeAd)
        }
    }
}
