/*
 * Decides when to show an interstitial over a LandscapeWindow: the native popup ad or, in its
 * place, an offer to buy a paid feature. requestShow() sets a pending request. Once start() has
 * subscribed, update() re-checks it on window start, stop, native window open and close, license
 * change, and native ad load finish; dispose() removes those subscriptions. update() needs every
 * check to pass, spends the first skipCountdown passing requests on preloading, and blocks shows
 * while timeoutTimer runs.
 */
package yo.app.view.ads

import app.landscape.MainFragment
import adrequest.AdError
import app.window2.AndroidWindow
import components.AppComponents
import geometry.DebugFlags
import kotlin.random.Random
import app.localization.Localizer
import platform.Build
import app.reporting.Analytics
import rs.core.event.EventListener
import rs.core.logMessage
import timer.RsTimer
import app.window.LandscapeWindow
import yo.core.options.UiSchemeController as AppOptions
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.options.DebugOptions

class PopupAdController(var win: LandscapeWindow) {
    private var isVisible = false
    private var interstitialCounter = 0
    /**
     * Cleared only when all show conditions pass, so a request made too early waits for a later
     * event.
     */
    private var isShowRequested = false
    /**
     * Set by dispose() so that a license change arriving during teardown no longer calls update().
     */
    private var isDisposing = false

    /**
     * Need to skip some time for new users, so that they will not see the ad immediately
     */
    private var skipCountdown = 0L

    /**
     * Launch count that must be exceeded before interstitials are shown.
     */
    private var minimalLaunchCount = 10L

    private val tickWait: EventListener<RsTimer> = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            // nothing to do
        }
    }

    /**
     * While running, no further interstitial is shown.
     */
    private var timeoutTimer: RsTimer? = null
    private var firstSkipCountdown = 0L

    /**
     * The timer length is interstitial_timeout_sec times 1000; for example, 30 becomes 30000 with
     * a single tick.
     */
    init {
        skipCountdown = firstSkipCountdown
        val model = YoModel
        val timeoutSec = model.remoteConfig.getLongParameter("interstitial_timeout_sec")
        val t = RsTimer(timeoutSec * 1000, 1)
        t.onTick.subscribe(tickWait)
        timeoutTimer = t
        minimalLaunchCount = model.remoteConfig.getLongParameter("interstitial_minimal_launch_count")
        firstSkipCountdown = model.remoteConfig.getLongParameter("interstitial_first_skip_count")
        skipCountdown = firstSkipCountdown
    }

    private val onStop: () -> Unit = {
        update()
    }
    private val onStart: () -> Unit = {
        update()
    }
    private val onNativeWindowOpen: () -> Unit = {
        update()
    }
    private val onNativeWindowClose: () -> Unit = {
        update()
    }

    private val onAdLoadFinish: EventListener<AdError> = object : EventListener<AdError> {
        override fun onEvent(value: AdError) {
            update()
        }
    }

    private val onLicenseChange: () -> Unit = onLicenseChange@{
        if (isDisposing) {
            return@onLicenseChange
        }
        update()
    }

    /**
     * Opens a non-cancellable offer tagged with offerCode. The fragment is told before it opens
     * and again when it is done, then finishListener runs. The builder's open action opens the
     * purchase screen for saleType.
     */
    private fun openPaidFeatureOffer(buttonText: String, messageText: String?, offerCode: String, saleType: Int, finishListener: Runnable?) {
        val window = win as AndroidWindow
        val builder = win.getNativeUi().createPaidFeatureOffer(buttonText, messageText, saleType)
        builder.setCancelable(false)
        builder.setOfferCode(offerCode)
        builder.getDoneEvent().subscribeOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                val fragment = window.fragment as MainFragment
                fragment.onAfterNativePopupClosed2()
                finishListener?.run()
            }
        })
        val fragment = window.fragment as MainFragment
        logMessage("openPaidFeatureOffer(), before full-version offer")
        fragment.onBeforeNativeWindowOpen2()
        builder.open { window.openPurchaseScreen(saleType) }
    }

    fun dispose() {
        isDisposing = true
        timeoutTimer?.onTick?.unsubscribe(tickWait)
        timeoutTimer = null
        win.onStart.remove(onStart)
        win.onStop.remove(onStop)
        win.onNativeWindowOpen.remove(onNativeWindowOpen)
        win.onNativeWindowClose.remove(onNativeWindowClose)
        YoModel.licenseManager.onChange.remove(onLicenseChange)
        val owner = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        owner.onLoadFinish.unsubscribe(onAdLoadFinish)
    }

    fun requestShow() {
        isShowRequested = true
        update()
    }

    fun show() {
        val owner = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        val isLoaded = owner.isLoaded
        interstitialCounter++

        val p: MutableMap<String?, String?> = HashMap()
        p["loaded"] = isLoaded.toString()
        Analytics.trackEvent("interstitial_show", p)
        // With the native ad loaded, calls 1 to 3 open the native popup and call 4 shows an offer.
        // With it unloaded, every call takes the offer path, which shows nothing when the license
        // can unlock for people.
        if (interstitialCounter % 4 == 0 || !isLoaded) {
            val m = YoModel
            val licenseManager = m.licenseManager
            if (licenseManager.canUnlockForPeople) return
            showYoInterstitial {
                isVisible = false
            }
            return
        }
        isVisible = true
        // isVisible stays true until the popup's close callback resets it, which keeps update()
        // from showing another.
        win.getOrCreatePopupAdController().openDialog { isVisible = false }
    }

    fun showYoInterstitial(finishListener: Runnable?) {
        val r = Random.Default
        // The first offer has chance 0.5 and the other two 0.25 each, since the second branch
        // draws a new number.
        if (r.nextDouble() < 0.5) {
            openPaidFeatureOffer(Localizer.translate("No advertising"), Localizer.translate("Get rid of these pesky ads"), "new_york_no_ads", 0, finishListener)
        } else if (r.nextDouble() < 0.5) {
            openPaidFeatureOffer(Localizer.translate("All landscapes available"), null, "all_landscapes_available", 1, finishListener)
        } else {
            openPaidFeatureOffer(Localizer.translate("Forecast in notification area"), null, "notification_forecast", 2, finishListener)
        }
    }

    fun start() {
        win.onStart.add(onStart)
        win.onStop.add(onStop)
        win.onNativeWindowOpen.add(onNativeWindowOpen)
        win.onNativeWindowClose.add(onNativeWindowClose)
        YoModel.licenseManager.onChange.add(onLicenseChange)
        val owner = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        owner.onLoadFinish.subscribe(onAdLoadFinish)
    }

    fun update() {
        val m = YoModel
        val licenseManager = m.licenseManager
        // With minimalLaunchCount 10, a launch count of 10 fails and 11 passes, unless in test
        // mode.
        val show = (isShowRequested && !isVisible && licenseManager.isFree && AppComponents.canShowAds() &&
                !licenseManager.isTrial &&
                !win.isStarted() &&
                !licenseManager.isNoAdsPurchased() &&
                !DebugOptions.isSplashAdsDisabled() &&
                (AppOptions.isInterstitialAdEnabled() || Build.DEBUG) &&
                !win.hasNativeWindows() &&
                (DebugFlags.isTestMode || AppPreferences.launchCount > minimalLaunchCount))
        if (show) {
            isShowRequested = false
        }

        var doShow = show
        // With a first skip count of 2, the first two passing requests only start a native load
        // when none is loading or loaded and ads may be requested. The third request shows.
        if (show && skipCountdown > 0L) {
            doShow = false
            val ad = YoModel.ad
            val owner = ad.nativeSplashOwner as NativeSplashAdOwner
            if (!owner.isLoading && !owner.isLoaded && ad.canRequestAds) {
                owner.load()
            }
            skipCountdown += -1L
        }
        // The timer is restarted just before show(), so no further show happens until it ticks. A
        // request consumed while the timer runs is dropped.
        if ((timeoutTimer?.isRunning() != true) && doShow) {
            timeoutTimer?.stop()
            timeoutTimer?.start()
            this.show()
        }
    }

    fun isVisible(): Boolean {
        return this.isVisible
    }

    companion object {
        private const val DEBUG = false
    }
}
