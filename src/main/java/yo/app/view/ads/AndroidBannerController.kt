/*
 * Drives the Android banner ad area for the shared BannerController logic: the base class calls
 * the do* hooks, and this class turns them into view changes inside the ads container found under
 * androidView. doLoadBanner picks a size, creates a network adapter through the current provider,
 * attaches adListener and starts the request. adListener then adds the loaded ad view or reports
 * the failure back to the base class. When no banner is shown, a stub with a remove-ads text is
 * visible, and clicking it leads to the sale or subscription screen. The current adapter is held
 * in banner until doDeleteBanner destroys it.
 */
package yo.app.view.ads

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import adcore.AdListener2
import ads.AdProvider
import adcore.AdRequest2
import adcore.AdSize2
import ads.BannerAd
import ads2.AdViewFactory
import ads2.NetworkAdapter
import display.ScreenSize
import geometry.AndroidBannerConfig
import geometry.DebugFlags
import app.location.LocationInfo
import app.location.LocationInfoCache as LocationStore
import app.reporting.Analytics
import strings.StringUtils
import subscriptions.SubscriptionNavigator
import targeting.AdLocation
import ui.LayoutIds
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController

class AndroidBannerController : BannerController {
    private val context: Context
    private val androidView: View
    var fragment: Fragment? = null
    private val adUnitId: String
    private var banner: NetworkAdapter? = null

    /**
     * Opens the sale or the subscription screen when the no-ads stub is clicked.
     */
    private val onNoAdsClick = View.OnClickListener {
        // Users for whom the license manager can unlock for people get no purchase screen from the
        // stub.
        if (YoModel.licenseManager.canUnlockForPeople) return@OnClickListener

        // The sale screen is offered only in sale mode to users who have not yet tried the
        // introductory subscription; everyone else gets the regular subscription screen below.
        if (YoModel.licenseManager.isSaleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
            SubscriptionNavigator.openSale(context, false)
            onAdClicked.fire()
            return@OnClickListener
        }

        val intent = SubscriptionNavigator.createIntent(context, 0)
        // NEW_TASK lets the activity start from a Context that need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        onAdClicked.fire()
    }

    constructor(adUnitId: String, context: Context, androidView: View) : super(AndroidBannerConfig(context)) {
        this.adUnitId = adUnitId
        this.context = context
        this.androidView = androidView
    }

    override fun doPause() {}
    override fun doResume() {
        // The stub listener is set again on every resume, so it is in place whenever the base
        // class resumes the controller.
        val stubButton = adsContainer.findViewById<View>(LayoutIds.AD_STUB)
        stubButton.setOnClickListener(onNoAdsClick)
    }

    override fun doUpdateBanner() {
        // The size is recomputed from the current provider and orientation on each update, so a
        // rotation takes effect on the next update.
        bannerSize = computeBannerSize()
        adsContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Starts from the provider's regular size. In portrait with policy "always" or "condition" it
     * switches to the fallback size. A non-null adaptive size then overrides both, except in
     * landscape when the provider has a fallback size. Example: in landscape with a fallback size
     * set, bannerSize is kept even if adaptiveBannerSize exists; in portrait with policy "always"
     * and an adaptive size, the adaptive size is returned. A null result at the end falls back to
     * fallbackBannerSize, which may itself be null.
     */
    private fun computeBannerSize(adProvider: AdProvider): AdSize2? {
        val simpleBannerPolicy = YoModel.remoteConfig.getString("simple_banner_policy")
        val isPortraitOrientation = isPortraitOrientation
        val isFullBannerFallback = !isPortraitOrientation && adProvider.fallbackBannerSize != null
        var result = adProvider.bannerSize
        if (isPortraitOrientation && (("always" == simpleBannerPolicy) || ("condition" == simpleBannerPolicy))) {
            result = adProvider.fallbackBannerSize
        }
        if (adaptiveBannerSize != null && !isFullBannerFallback) {
            result = adaptiveBannerSize
        }

        if (result == null) {
            result = adProvider.fallbackBannerSize
        }
        return result
    }

    private fun computeBannerSize(): AdSize2? {
        return computeBannerSize(currentAdProvider)
    }


    override fun doUpdateBannerContainerHeight(height: Int) {
        // findViewById also matches the view it is called on, so this resizes the same ads
        // container that adsContainer returns.
        adsContainer.findViewById<View>(R.id.ads_container).layoutParams.height = height
    }

    override fun doGetBanner(): BannerAd? {
        return banner
    }

    override fun doGetWindowWidth(): Int {
        // Converts the screen width from pixels to dp and truncates it; for example, 1080 px at
        // density 2.75 gives 392.
        return (ScreenSize.get(context)[0] / context.resources.displayMetrics.density).toInt()
    }

    override fun doDeleteBanner() {
        // Nothing is done when no banner exists. Otherwise the listener is detached first, so the
        // destroyed adapter cannot call back into this controller.
        val existingAdAdapter = banner ?: return
        existingAdAdapter.setAdListener(null)
        adsContainer.removeView(existingAdAdapter.createView())
        existingAdAdapter.destroy()
        banner = null
        // With the banner gone, the stub takes its place.
        adsContainer.findViewById<View>(LayoutIds.AD_STUB).visibility = View.VISIBLE
    }

    override fun doLoadBanner() {
        // Updating first refreshes bannerSize, which setSize reads below.
        doUpdateBanner()
        rs.core.log(DebugFlags.TAG, "loading ad... provider=" + currentAdProvider.id)
        val bannerAd = (currentAdProvider as AdViewFactory).createBanner(context)

        // The ad model resolves the configured unit id against the adapter's default one.
        val unitId = YoModel.ad.resolveUnitId(bannerAd.defaultUnitId, adUnitId)
        bannerAd.setUnitId(unitId)

        bannerAd.setSize(bannerSize)
        bannerAd.setRequestType(1)
        bannerAd.setAdListener(this.adListener)
        banner = bannerAd

        // The state flags are set before loadAd, so listener callbacks that follow see a request
        // in progress.
        isLastRequestFailed = false
        val request = buildAdRequest()
        isLoaded = false
        isLoading = true
        bannerAd.loadAd(request)
    }

    private fun buildAdRequest(): AdRequest2 {
        var builder = (currentAdProvider as AdViewFactory).createRequestBuilder()
        // A location goes into the request only when remote config allows it and the selected
        // location has cached info; otherwise the builder gets no location.
        val isSetLocationAllowed = YoModel.remoteConfig.getBoolean("ad_set_location")
        val locationManager = YoModel.locationManager
        val locationInfo: LocationInfo? = LocationStore.getLocationInfo(locationManager.getLocation(locationManager.selectedId))
        if (locationInfo != null) {
            val location = locationInfo.position
            if (isSetLocationAllowed) {
                val adLocation = AdLocation()
                adLocation.setLatitude(location.latitude.toDouble())
                adLocation.setLongitude(location.longitude.toDouble())
                adLocation.setRadius(1000f)
                builder.setLocation(adLocation)
            }
        }

        // Without personalized-ads consent, the request is marked non-personalized.
        if (!YoModel.ad.personizedAdsAllowed) {
            builder.setNonPersonalized()
        }

        return builder.build()
    }

    override fun doUpdateStub(text: String, promoText: String) {
        // Landscape uses 14 dip text and portrait uses 16 dip.
        val isLandscape = !isPortraitOrientation
        var size = if (isLandscape) 14 else 16
        val removeAdsString = "\n    $promoText\n    $text\n    "
        val ssb = SpannableString(StringUtils.format(removeAdsString))
        val firstSpanEnd = promoText.length
        // When a promo text is given, its span is made bold and colored. When it is empty, only
        // the plain text is shown.
        if ("" != promoText) {
            ssb.setSpan(StyleSpan(Typeface.BOLD), 0, firstSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(ForegroundColorSpan(-22771), 0, firstSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            removeAdsTextView.setText(ssb, TextView.BufferType.SPANNABLE)
        } else {
            removeAdsTextView.text = text
        }

        removeAdsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
    }

    /**
     * This is looked up from androidView on each access rather than cached, so it follows the
     * current view hierarchy.
     */
    private val adsContainer: ViewGroup
        private get() {
            return androidView.findViewById(R.id.ads_container)
        }
    private val removeAdsTextView: TextView
        private get() {
            val container: ViewGroup = adsContainer
            val view: View = container.findViewById<View>(R.id.ads_remove_text)
            return view as TextView
        }

    override fun doStubVisibleChange(value: Boolean) {
        adsContainer.findViewById<View>(LayoutIds.AD_STUB).visibility = if (value) View.VISIBLE else View.GONE
    }


    private val adListener: AdListener2 = object : AdListener2() {
        override fun onAdLoaded() {
            // Callbacks that arrive while the controller is disposing are ignored.
            if (isDisposing) {
                return
            }
            val banner: NetworkAdapter? = banner
            // A load callback with no current adapter throws IllegalStateException.
            check(!(banner == null)) { "Required value was null." }

            val v: View = banner.createView()
            // A view that already has a parent is not added again, because ViewGroup.addView
            // rejects such a child; adLoaded is skipped in that case too.
            if (v.parent != null) {
                return
            }

            adLoaded()

            val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            )

            this@AndroidBannerController.adsContainer.addView(v, layoutParams)
            rs.core.log(DebugFlags.TAG, "AndroidBannerController.onAdLoaded(), provider=${currentAdProvider.id}, mediationAdapter=${banner.mediationAdapter}")
        }

        override fun onAdClosed() {}
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            if (this@AndroidBannerController.isDisposing) return
            rs.core.log(DebugFlags.TAG, "onAdFailedToLoad, provider=" + currentAdProvider.id + ", mediationAdapter=" + banner?.mediationAdapter + ", " + internalMessage)
            adFailedToLoad()
        }

        override fun onAdLeftApplication() {
        }

        override fun onAdOpened() {}
        override fun onAdClicked() {
            // A banner click fires the same onAdClicked event as the stub and also sends an
            // analytics event.
            onAdClicked.fire()
            Analytics.sendEvent("banner_ad_clicked", null)
        }
    }
}
