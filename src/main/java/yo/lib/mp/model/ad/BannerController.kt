/*
 * Drives the lifecycle of one banner ad and leaves the platform work to the subclass's do* hooks.
 * start() picks the starting provider, subscribes to consent and screen events, then runs
 * updateBanner, updateStub and updatePause. updatePause folds the window and screen state into
 * isPaused, and pause/resume detach or reattach the license, remote-config and location listeners.
 * Subclasses report results through adLoaded and adFailedToLoad, which rotate through
 * adProviderQueue and fall back to loadRepeater. dispose() unsubscribes and drops any banner.
 */
package yo.lib.mp.model.ad

import ads.AdProvider
import adcore.AdSize2
import ads.BannerAd
import ads.ConsentController as IConsentController
import app.reporting.Crashlytics as ErrorReporter
import components.AppComponents
import geometry.AndroidBannerConfig
import geometry.DebugFlags
import geometry.Platform
import geometry.Repeater
import app.localization.Localizer
import rs.core.debugLog
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.event.EventQueue
import screen.ScreenState
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel

abstract class BannerController (private val mpContext: AndroidBannerConfig) {
	var startAdProviderIndex = 0
	var currentAdProviderIndex = 0

	fun start () {
		isRunning = true
		// The ids are joined with commas; if the queue's makeup differs from the last run, the
		// remembered good provider is cleared, because its index may no longer mean the same
		// thing.
		val lastBannerProviders = adProviderQueue.joinToString(",") { it.id }
		if (AppPreferences.lastBannerProviders != lastBannerProviders) {
			AppPreferences.setLastBannerProviders(lastBannerProviders)
			AppPreferences.setLastGoodBannerProviderId(null)
		}
		// start from the provider that loaded a banner last time
		val lastGoodBannerProviderId = AppPreferences.lastGoodBannerProviderId
		var i = -1
		// Searches from the end, so the last matching index wins; with no match (for example a
		// null id) both indices keep their current values.
		for (index in adProviderQueue.indices.reversed()) {
			if (adProviderQueue[index].id == lastGoodBannerProviderId) {
				i = index
				break
			}
		}
		if (i != -1) {
			startAdProviderIndex = i
			currentAdProviderIndex = i
		}

		val consentController = YoModel.ad.consentController
		consentController?.changeEvent?.add(this::onConsentGiven)
		ScreenState.onScreenOn.add(this::onScreenOn)
		ScreenState.onScreenOff.add(this::onScreenOff)

		updateBanner()
		updateStub()
		updatePause()
	}

	fun dispose() {
		isDisposing = true
		// isDisposing is set even if start() never ran, so late load callbacks are ignored in
		// either case.
		if (!isRunning) return
		isRunning = false
		YoModel.ad.consentController?.changeEvent?.unsubscribe(this::onConsentGiven)
		ScreenState.onScreenOn.remove(this::onScreenOn)
		ScreenState.onScreenOff.remove(this::onScreenOff)

		if (isLoading || doGetBanner() != null) {
			deleteBanner()
		}
		// Going through the setter runs updatePause, which calls pause() and detaches the
		// listeners if the controller was resumed.
		isWindowPaused = true
	}

	var adProviderQueue: Array<AdProvider> = YoModel.ad.composeAdProviderQueue()

	val currentAdProvider: AdProvider
		get() = adProviderQueue[currentAdProviderIndex]

	/**
	 * A change takes effect only while running; before start() the new value is just stored.
	 */
	var isVisibleExtra = true
	set(value) {
		if (field == value) return
		field = value
		if (!isRunning) return
		updateBanner()
	}
	val isVisible: Boolean
		get() = isVisibleExtra && areAdsEnabled && (!isPortraitOnly || isPortraitOrientation)

	protected val areAdsEnabled: Boolean
		get() = YoModel.licenseManager.isFree && AppComponents.isAdsSupported()
				&& !YoModel.licenseManager.isNoAdsPurchased
				&& !YoModel.licenseManager.isTrial

	var isWindowPaused = false
	set(value) {
		if (field == value) {
			return
		}
		field = value
		updatePause()
	}

	/**
	 * Starts true, so the controller stays paused until the host reports that the window has
	 * started.
	 */
	var isWindowStopped = true
	set(value) {
		if (field == value) {
			return
		}
		field = value
		if (!isRunning) return
		updatePause()
	}

	var isPortraitOrientation = true
	set(value) {
		if (field == value) return
		field = value
		if (!isRunning) return
		// While paused, an orientation change only marks a reload; resume() then calls
		// updateBanner, which performs it.
		if (isPaused) {
			isReloadPending = true
			return
		}
		// The flag makes updateBanner reload instead of keeping a banner sized for the old width.
		isOrientationChanging = true
		updateBanner()
		updateStub()
		isOrientationChanging = false
	}

	/**
	 * A provider size that is null or has zero height leaves the previous container height
	 * unchanged.
	 */
	fun updateBanner () {
		isPortraitOnly = YoModel.remoteConfig.getBoolean("hide_landscape_banner") || DebugFlags.bannerPortraitOnly

		doUpdateBanner()
		val currentBannerSize = currentAdProvider.getSize(mpContext, doGetWindowWidth())
		if (currentBannerSize != null && currentBannerSize.height != 0) {
			bannerContainerHeight = currentBannerSize.height
		}

		if (areAdsEnabled && YoModel.ad.canRequestAds) {
			// A pending reload (consent, location or orientation) replaces the current banner;
			// otherwise a load starts only when nothing is loading or loaded. When ads are
			// disabled or can't be requested, any banner is dropped.
			if (isReloadPending || isOrientationChanging) {
				isReloadPending = false
				reloadBanner()
			} else if (!isLoading && !isLoaded) {
				loadBanner()
			}
		} else {
			if (isLoading || isLoaded) deleteBanner()
		}
	}

	private fun reloadBanner() {
		if (doGetBanner() != null) deleteBanner()
		loadBanner()
	}

	private fun loadBanner() {
		doLoadBanner()
	}

	private fun deleteBanner() {
		// Flags are cleared before the subclass deletes, so callbacks fired during deletion see no
		// active request.
		isLoading = false
		isLoaded = false
		doDeleteBanner()
	}

	private var isPortraitOnly = false

	private val onLicenseChange = { updateBanner() }
	private val onLocationManagerChange = object: EventListener<DeltaEvent> {
		override fun onEvent(event: DeltaEvent) {
			// Location changes matter only while a request is in flight, which is then restarted
			// through a pending reload.
			if (!isLoading) return
			isReloadPending = true
			updateBanner()
		}
	}
	private val onRemoteConfigChange = { updateBanner() }

	val onAdClicked = EventQueue()
	private var isStubVisible = false
	private fun updateStub() {
		var stubMessage = Localizer.localize("Remove ads")
		val percent = YoModel.licenseManager.discountPercent
		var stubTitle = ""
		val isSaleGoing = YoModel.licenseManager.isSaleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription
		if (isSaleGoing) {
			stubTitle = Localizer.localizeWith("Sale! {0}% off", "" + percent)
			stubMessage = Localizer.localize("Get Full Version")
		}
		// This check runs last, so its message wins even during a sale; the message is passed
		// first and the title second.
		if (YoModel.licenseManager.canUnlockForPeople) {
			stubMessage = Localizer.localize("Advertising")
		}
		doUpdateStub(stubMessage, stubTitle)
	}

	var isPaused = true
	protected var isLoading = false
	protected var isLoaded = false
	protected var isReloadPending = false
	protected var isDisposing = false
	private var isOrientationChanging = false
	protected var isRunning = false


	protected var bannerContainerHeight = 0
	set(value) {
		if (field == value) return
		field = value
		doUpdateBannerContainerHeight(value)
	}

	var canOpenWindow = true
	protected var isLastRequestFailed = false
	/**
	 * Listeners are detached so that license, config or location changes can't start loads while
	 * paused; the stub stands in for the paused banner.
	 */
	private fun pause () {
		debugLog(DebugFlags.adsLog, "BannerController.pause()")
		doPause()
		doGetBanner()?.let {
			it.pause()
			it.isActive = false
		}
		setStubVisible(true)
		YoModel.licenseManager.onChange.remove(onLicenseChange)
		YoModel.remoteConfig.onChange.remove(onRemoteConfigChange)
		YoModel.locationManager.onChange.removeListener(onLocationManagerChange)
	}

	protected var bannerSize : AdSize2? = null
	set(value) {
		if (field == value) return
		field = value
	}

	protected val adaptiveBannerSize : AdSize2?
	get() {
		// A zero width is reported, but the provider is still asked for a size.
		if (doGetWindowWidth() == 0) ErrorReporter.logException(IllegalStateException("windowWidth is 0"))
		return currentAdProvider.getSize(mpContext, doGetWindowWidth())
	}

	private fun resume() {
		debugLog(DebugFlags.adsLog, "BannerController.resume()")
		YoModel.locationManager.onChange.addListener(onLocationManagerChange)
		YoModel.licenseManager.onChange.addListener(onLicenseChange)
		YoModel.remoteConfig.onChange.addCallback(onRemoteConfigChange)
		doGetBanner()?.let {
			it.resume()
			it.isActive = true
		}
		// The stub is shown only when no banner has loaded yet.
		setStubVisible(!isLoaded)
		doResume()
		updateBanner()
	}

	/**
	 * The provider that succeeded becomes the new start index, so later rotations begin from it
	 * and it is remembered for the next start(). If the load finishes while paused, the banner is
	 * deactivated at once.
	 */
	protected fun adLoaded() {
		if (isDisposing) return
		isLoaded = true
		isLoading = false
		loadRepeater.reset()
		AppPreferences.setLastGoodBannerProviderId(currentAdProvider.id)
		startAdProviderIndex = currentAdProviderIndex
		if (isPaused) {
			doGetBanner()?.let {
				it.isActive = false
				it.pause()
			}
		}
		setStubVisible(false)
	}

	protected fun adFailedToLoad() {
		if (isDisposing) return
		isLoaded = false
		isLoading = false
		setStubVisible(true)
		isLastRequestFailed = true
		// Advances with wraparound; with 3 providers and start 1, failures go 1→2 (reload), 2→0
		// (reload), 0→1, which equals start, so the cycle stops and loadRepeater is reset instead
		// of reloading.
		currentAdProviderIndex++
		if (currentAdProviderIndex > adProviderQueue.size - 1) currentAdProviderIndex = 0
		if (currentAdProviderIndex != startAdProviderIndex) {
			reloadBanner()
			return
		}
		loadRepeater.reset()
	}

	/**
	 * The action skips loading while a request is in flight; the intervals grow from 1 to 1200.
	 */
	private val loadRepeater: Repeater = Repeater { if (!isLoading) loadBanner() }.apply { setIntervals(1, 2, 5, 10, 20, 40, 60, 120, 300, 1200) }

	private fun setStubVisible(isVisible: Boolean) {
		if (isStubVisible == isVisible) return
		isStubVisible = isVisible
		doStubVisibleChange(isVisible)
	}

	private fun updatePause() {
		// Paused if the window is paused or stopped, or the screen isn't interactive; only a real
		// transition calls pause() or resume().
		val isPause = isWindowPaused || isWindowStopped || !ScreenState.isInteractive()
		if (isPaused == isPause) return
		isPaused = isPause
		if (isPaused) pause() else resume()
	}

	private fun onScreenOn() {
		updatePause()
	}
	private fun onConsentGiven(consentController: IConsentController) {
		// While paused, the flag is kept and applied by the updateBanner call in resume().
		isReloadPending = true
		if (isPaused) return
		updateBanner()
	}

	private fun onScreenOff() {
		updatePause()
	}

	protected abstract fun doGetBanner(): BannerAd?

	protected abstract fun doLoadBanner()

	protected abstract fun doGetWindowWidth(): Int

	protected abstract fun doUpdateBanner()

	protected abstract fun doUpdateBannerContainerHeight(value: Int)

	protected abstract fun doDeleteBanner()

	protected abstract fun doPause()

	protected abstract fun doResume()

	protected abstract fun doStubVisibleChange(newVisible: Boolean)

	protected abstract fun doUpdateStub(titleText: String, subscriptionText: String)

	companion object {
		const val TRACE = false
		const val BANNER_ID = 1
	}
}
