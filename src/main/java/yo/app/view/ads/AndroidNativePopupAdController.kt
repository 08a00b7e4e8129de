/*
 * Shows a native ad inside an AlertDialog built by a subclass, taking the ad from the shared owner
 * in YoModel.ad.nativeSplashOwner. openDialog inflates the layout, shows an ad that is already
 * loaded or starts a load, and listens to the owner's onLoadFinish so a later successful load
 * fills the placeholder. While an ad view is shown, onOrientationChange is registered with the
 * fragment's window controller and rebuilds the view on rotation. Dismissal removes the view and
 * the listeners and, unless dispose set isFinishing, preloads the next ad. Subclasses supply the
 * dialog through doBuildDialog and may override back handling.
 */
package yo.app.view.ads

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import adrequest.AdError as AdLoadEvent
import ads2.AdViewFactory
import ads2.NativeAd2
import ads2.NativeAdView2
import platform.Action
import config.AppFlags
import app.landscape.MainFragment
import app.localization.Localizer
import app.logging.Logger as Log
import rs.core.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativePopupAdController

abstract class AndroidNativePopupAdController(
    protected var fragment: MainFragment,
    private val dialogLayoutId: Int,
    val adPlaceholderId: Int
) : NativePopupAdController() {
    /**
     * This is non-null only while a dialog opened by openDialog is live; both dismissal and
     * dispose clear it.
     */
    protected var dialog: AlertDialog? = null
    private var nativeAd: NativeAd2? = null
    private var nativeAdView: NativeAdView2? = null
    /**
     * Once dispose sets this, load-finish events are ignored, and dismissal no longer reports the
     * ad closed or reloads it.
     */
    protected var isFinishing = false
    /**
     * This is passed to setCancelable when the dialog is built; the back key is governed
     * separately by isBackClosing.
     */
    protected var isDialogCancellable = true
    protected var isBackClosing = true

    private val onOrientationChange = Action {
        // A rotation is ignored once no dialog is open.
        if (dialog == null) return@Action
        handleOrientationChange()
    }

    private fun handleOrientationChange() {
        if (!AppFlags.isNativePopupAllowed()) return

        showAd()
    }

    private val onAdLoadFinish = object : EventListener<AdLoadEvent> {
        override fun onEvent(event: AdLoadEvent) {
            Log.write("NativeScreenOwner, onAdLoadFinish()")
            if (isFinishing) return
            // Only an event with code -1 leads to showing the ad, and only while no ad view is
            // present yet.
            if (event.code != -1) return

            if (nativeAdView != null) return
            showAd()
        }
    }

    private fun populateUnifiedNativeAdView(adView: NativeAdView2, nativeAd: NativeAd2) {
        // When the ad view reports its media as loaded, it fills itself and the field-by-field
        // filling below is skipped.
        if (adView.isMediaLoaded) {
            adView.populateNativeAd(nativeAd)
            return
        }

        if (adView.headlineView != null) {
            var headline: String? = Localizer.localize("Advertising")
            // If localization returns the key unchanged, the shorter "Ad" is used. A store name is
            // then prefixed, so store "Shop" gives "Shop Ad".
            if ("Advertising" == headline) headline = "Ad"
            if (nativeAd.getStore() != null)
                headline = "${nativeAd.getStore()} $headline"
            adView.headlineView?.text = headline
        }

        adView.storeView.text = nativeAd.getAdvertiser2()
        adView.bodyView.text = nativeAd.getBody()

        val ctaText = nativeAd.getCallToAction()
        rs.core.logMessage("ctaText=\"$ctaText\"")
        // An empty call-to-action falls back to the localized "Open".
        adView.callToActionView.text = if (ctaText != "") ctaText else Localizer.localize("Open")

        val icon = nativeAd.getIcon()
        if (icon == null || icon.getDrawable() == null) {
            adView.iconView.visibility = View.GONE
        } else {
            adView.iconView.setImageDrawable(icon.getDrawable())
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.getPrice() == null) {
            adView.priceView?.visibility = View.GONE
        } else {
            adView.priceView?.visibility = View.VISIBLE
            adView.priceView?.text = nativeAd.getPrice()
        }

        val starRating = nativeAd.getStarRating2()
        // A rating that is null or exactly 0.0 hides the rating bar.
        if (starRating == null || starRating == 0.0) {
            adView.starRatingView.visibility = View.GONE
        } else {
            adView.starRatingView.rating = starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        // A type code of 0 hides the advertiser view; any other code is shown as its number.
        if (nativeAd.getAdTypeCode() == 0) {
            adView.advertiserView?.visibility = View.GONE
        } else {
            adView.advertiserView?.text = nativeAd.getAdTypeCode().toString()
            adView.advertiserView?.visibility = View.VISIBLE
        }

        if (nativeAd.getHeadline2() == null) {
            adView.rootView?.visibility = View.GONE
        } else {
            (adView.rootView as TextView?)?.text = nativeAd.getHeadline2()
            adView.rootView?.visibility = View.VISIBLE
        }

        // The ad is bound to its view only after all fields are filled.
        adView.setNativeAd(nativeAd)
    }

    protected fun destroyNativeAdView() {
        nativeAdView?.destroy()
        nativeAdView = null
    }

    override fun dispose() {
        // Without an open dialog there is nothing to tear down.
        val dialog = dialog ?: return
        val placeholder = dialog.findViewById<ViewGroup>(adPlaceholderId)
        placeholder.removeAllViews()

        val bannerAdController = YoModel.ad.nativeSplashOwner
        bannerAdController.apply {
            onLoadFinish.removeListener(onAdLoadFinish)
        }
        if (fragment.windowController.contains(onOrientationChange)) fragment.windowController.remove(onOrientationChange)
        // isFinishing is set before dismiss, so the dismiss listener skips onAdClosed and the
        // reload but still runs its cleanup and onClosed.
        isFinishing = true
        this.dialog = null
        destroyNativeAdView()
        dialog.dismiss()
    }

    protected open fun doBackPressed() {
        if (isBackClosing) {
            dialog?.dismiss()
        }
    }

    protected fun loadAd() {
        val bannerAdController = YoModel.ad.nativeSplashOwner
        // A load that is already running is not restarted, and no load starts while ads may not be
        // requested.
        if (bannerAdController.isLoading) return
        if (YoModel.ad.canRequestAds) {
            bannerAdController.load()
        }
    }

    override fun openDialog(onClosed: Action?) {
        val dialogView = View.inflate(fragment.activity, dialogLayoutId, null)

        val builder = doBuildDialog(dialogView)
        builder.setView(dialogView)
        builder.setCancelable(isDialogCancellable)
        val dialog = builder.create()
        this.dialog = dialog

        val adController = YoModel.ad.nativeSplashOwner
        val nativeSplashOwner = adController
        // The dismiss listener handles every way of closing, including back and dispose, and
        // undoes what openDialog and showAd registered.
        dialog.setOnDismissListener {
            val placeholder = dialogView.findViewById<ViewGroup>(adPlaceholderId)
            placeholder.removeAllViews()
            destroyNativeAdView()
            nativeSplashOwner.apply {
                onLoadFinish.removeListener(onAdLoadFinish)
            }
            if (fragment.windowController.contains(onOrientationChange)) {
                fragment.windowController.remove(onOrientationChange)
            }

            if (!isFinishing) {
                // A shown ad is reported as closed, and a fresh ad is requested for the next
                // popup.
                if (nativeSplashOwner.wasShown) {
                    nativeSplashOwner.onAdClosed()
                }
                loadAd()
            }

            fragment.onAfterNativePopupClosed2()
            this.dialog = null
            onClosed?.run()
        }

        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                doBackPressed()
            }

            // Every key event is consumed
            true
        }

        if (nativeSplashOwner.isLoaded) {
            val nativeAd = nativeSplashOwner.ad ?: throw IllegalStateException("Required value was null.")
            // An ad that was already shown is displayed again here, while loading of the next one
            // starts.
            if (nativeSplashOwner.wasShown) {
                loadAd()
            }

            val placeholder = dialogView.findViewById<ViewGroup>(adPlaceholderId)
            nativeAdView = showAd(placeholder, nativeAd as NativeAd2)
            nativeSplashOwner.wasShown = true
        } else if (!nativeSplashOwner.isLoading) {
            loadAd()
        }


        // The listener is added after the checks above. onAdLoadFinish returns early when an ad
        // view already exists, so an ad that is already shown is not replaced.
        nativeSplashOwner.apply {
            onLoadFinish.addListener(onAdLoadFinish)
        }

        rs.core.logMessage("openDialog(), before native-window open")
        fragment.onBeforeNativeWindowOpen2()

        dialog.show()
    }

    protected fun showAd() {
        val bannerAdController = YoModel.ad.nativeSplashOwner
        // Throws IllegalStateException when the owner has no ad, and does so before the dialog
        // check.
        val nativeAd = bannerAdController.ad ?: throw IllegalStateException("Required value was null.")
        val dialog = dialog ?: return
        val placeholder = dialog.findViewById<ViewGroup>(adPlaceholderId)
        // The previous ad view is destroyed before a new one replaces it.
        destroyNativeAdView()
        nativeAdView = showAd(placeholder, nativeAd as NativeAd2)
        bannerAdController.wasShown = true
    }

    protected fun showAd(layout: ViewGroup, nativeAd: NativeAd2): NativeAdView2 {
        // Removing before adding keeps exactly one registration of the orientation action across
        // repeated calls.
        if (fragment.windowController.contains(onOrientationChange)) fragment.windowController.remove(onOrientationChange)
        fragment.windowController.add(onOrientationChange)
        val provider = YoModel.ad.nativeSplashOwner.adProvider
        val adViewFactory = provider as AdViewFactory
        val layoutInflater = (fragment.layoutInflater as LayoutInflater)
        val adView = adViewFactory.createNativeAdView(layoutInflater)
        this.nativeAd = nativeAd
        populateUnifiedNativeAdView(adView, nativeAd)
        val adView2 = adView.view
        // The view is attached only when it comes back visible. Otherwise the placeholder keeps
        // its current content, but the view is still returned and tracked.
        if (adView2.visibility == View.VISIBLE) {
            layout.removeAllViews()
            layout.addView(adView2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return adView
    }

    protected abstract fun doBuildDialog(dialogView: View): AlertDialog.Builder

}
