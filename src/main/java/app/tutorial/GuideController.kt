/*
 * Keeps at most one guide running in currentGuide and picks which guide a launch shows.
 * startFirstGuide may be called once. It either goes straight to showNextGuide or, on store builds
 * for phones, first waits for the ad consent task. showNextGuide walks a fixed priority list and
 * starts the first guide whose conditions hold. Some guides carry finishedEvent listeners that
 * dispose them and chain on: location search leads to the swipe tutorial and then
 * onGuidesFinished, and the inspector tips lead to the discovery guide. Subclasses supply the
 * promo, sale reminder, second welcome and end-of-guides steps.
 */
package app.tutorial

import app.config.AppConfig
import app.core.Backoff
import app.location.LocationInfoCache as LocationStore
import app.platform.DeviceInfo
import app.reporting.Analytics
import app.reporting.Crashlytics as ErrorReporter
import app.window.LandscapeWindow
import rs.core.d
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.p
import rs.core.severe
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask as WrapperTask
import app.time.TimeUtils as TimeUtil
import yo.core.options.AppPreferences
import yo.core.options.UiSchemeController
import yo.core.options.AppPreferences as LaunchStats
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.UiOptions

abstract class GuideController(window: LandscapeWindow) {
    companion object

    val window: LandscapeWindow

    var currentGuide: Guide? = null
    private var disposed = false
    private var firstGuideStarted = false
    private var inspectorStarted = false

    private val firstGuideListener = object : EventListener<Guide> {
        // Runs when the location search guide ends. Unless it was cancelled, a device that is not
        // a TV and has not learned the time swipe gets an animated swipe tutorial, whose end goes
        // to reminderListener.
        override fun onEvent(value: Guide) {
            val isCancelled = value.isCancelled
            value.dispose()
            if (isCancelled) return
            if (!DeviceInfo.isTv() && !AppPreferences.isTimeSwipeLearned()) {
                p("Initial TimeSwipeGuide()")
                val guide = SwipeTutorialGuide(this@GuideController)
                guide.animated = true
                guide.finishedEvent.add(reminderListener)
                startGuide(guide)
            }
        }
    }

    private val reminderListener = object : EventListener<Guide> {
        // Ends the swipe tutorial chain: a cancelled tutorial is only disposed, while a finished
        // one leads to onGuidesFinished.
        override fun onEvent(value: Guide) {
            val isCancelled = value.isCancelled
            value.dispose()
            if (isCancelled) return
            onGuidesFinished()
        }
    }

    /**
     * Reads the event value, since the host slot is already cleared when the guide completes.
     */
    private val inspectorListener = object : EventListener<Guide> {
        override fun onEvent(value: Guide) {
            val guide: Guide? = value
            if (guide == null) {
                severe("Inspector tutorial was interrupted")
                return
            }
            val isCancelled = guide.isCancelled
            guide.dispose()
            // The identity check in clearGuide makes this a no-op when complete already cleared
            // the slot or another guide has since taken it.
            clearGuide(guide)
            if (isCancelled) return
            onInspectorGuideFinished()
        }
    }

    init {
        this.window = window
    }

    fun clearGuide(guide: Guide) {
        if (currentGuide !== guide) return
        currentGuide = null
    }

    fun startFirstGuide() {
        // A second call throws rather than being ignored.
        if (firstGuideStarted) throw IllegalStateException("startFirstGuide() called for the second time")
        firstGuideStarted = true
        val consentController = YoModel.ad.consentController
        if (!AppConfig.isStoreBuild() || !DeviceInfo.isPhone() || consentController == null) {
            showNextGuide()
            // The launch's guides have read the last version code: this version is recorded.
            AppPreferences.setLastVersionCode(yo.core.options.AppVersion.getVersionCode())
            return
        }

        val task = checkNotNull(consentController.createConsentTask())
        // The wrapped consent task continues in continueAfterConsent once it finishes, and the
        // version code is recorded there after the guide choice.
        val task1 = WrapperTask(task)
        task1.setOnFinishCallbackFun { continueAfterConsent(this, it) }
        task1.start()
    }

    fun startGuide(guide: Guide) {
        d("GuideController", "startGuide: $guide")
        val b1 = currentGuide
        // A running guide is cancelled first. Its complete clears currentGuide and fires its
        // finishedEvent, so its listeners run before the new guide is attached.
        if (b1 != null) {
            severe("startGuide(), currentGuide is not null, value=$b1, cancelled")
            b1.cancel()
        }
        currentGuide = guide
        guide.attachListeners()
    }

    /** Adds a guide as the current one, as startGuide(). */
    fun addGuide(guide: Guide) {
        startGuide(guide)
    }

    fun startGuide2(guide: Guide) {
        startGuide(guide)
    }

    /** The welcome tour goes through the inspector; it is shown once. */
    protected fun showWelcomeGuide() {
        UiSchemeController.markShown("welcome")
        startInspectorGuide()
    }

    protected fun startInspectorGuide() {
        // This guard is shared by showWelcomeGuide and direct calls: a second start is reported
        // and ignored for the controller's lifetime.
        if (inspectorStarted) {
            val e = IllegalStateException("Inspector tutorial was already started")
            ErrorReporter.recordException(e)
            return
        }
        inspectorStarted = true
        val guide = LandscapeTips(this)
        val finishedEvent: EventSignal<Guide> = guide.finishedEvent
        finishedEvent.add(inspectorListener)
        startGuide(guide)
    }

    protected open fun onInspectorGuideFinished() {
        if (LandscapeDiscoveryGuide.canShowGuide()) {
            startGuide(LandscapeDiscoveryGuide(this))
        }
    }

    fun dispose() {
        // Set first, so a consent task that finishes later does nothing.
        disposed = true
        val guide = currentGuide
        // Disposing a started guide cancels it, which fires its finishedEvent with isCancelled
        // set, so chained listeners stop there.
        if (guide != null) guide.dispose()
        currentGuide = null
    }

    /**
     * Returns true when a guide was started, and also on a TV that has a home location, where
     * nothing is started. Returns false when no condition in the list holds.
     */
    protected fun showNextGuide(): Boolean {
        val model = YoModel
        // Without a home location only the location search guide runs; the swipe tutorial can
        // follow through firstGuideListener.
        if (model.locationManager.homeId == null) {
            val guide: Guide = LocationSearchGuide(this)
            guide.finishedEvent.add(firstGuideListener)
            startGuide(guide)
            return true
        }
        if (DeviceInfo.isTv()) return true

        val now = TimeUtil.now()
        val options = AppPreferences
        // A swipe reminder is considered when none was recorded during the last 60 days
        val isReminder: Boolean
        // 5,184,000,000 ms is 60 × 86,400,000 ms. Example: with a reminder recorded 61 days ago,
        // Backoff decides on the stored count, and when it is not due the count rises by one and
        // no reminder is shown.
        if (TimeUtil.isUnset(options.getSwipeReminderTimestamp()) || now - options.getSwipeReminderTimestamp() > 5184000000L) {
            if (Backoff.isDue(options.getSwipeReminderCount())) {
                isReminder = true
            } else {
                options.setSwipeReminderCount(options.getSwipeReminderCount() + 1)
                isReminder = false
            }
        } else {
            isReminder = false
        }

        // The ordered list below runs only when the swipe is learned and no reminder is due.
        // Otherwise the swipe tutorial at the end runs, in reminder mode if a reminder was due.
        if (options.isTimeSwipeLearned() && !isReminder) {
            if (!UiOptions.hud.isVisible && !options.isHudGuideSeen()) {
                val guide = LandscapeTipsHost(this)
                guide.setTipIndex(1)
                guide.animated = true
                startGuide(guide)
                return true
            }
            if (!options.isInspectorGuideSeen() && !UiOptions.Hud.inspector.isVisible) {
                startInspectorGuide()
                return true
            }
            if (showWelcomeGuide2()) return true

            val info = LocationStore.getLocationInfo(model.locationManager.getResolvedLocationId())
            // Nearness to Easter is judged in the resolved location's own time zone, and the egg
            // hunt must be enabled with its welcome still unseen.
            if (info.isNearEaster(TimeUtil.localTime(info.timeZone), 4) && options.getEggHunt().isEnabled && !EggHuntOptions.isWelcomeSeen) {
                startGuide(EggHuntCard(this))
                return true
            }
            // The isAvailable checks of the radar and report weather guides bump their stored
            // shown counters when not due, so each pass through this list can change stored state.
            if (RadarButtonGuide.isAvailable()) {
                startGuide(RadarButtonGuide(this))
                return true
            }
            if (LandscapeDiscoveryGuide.canShowGuide()) {
                startGuide(LandscapeDiscoveryGuide(this))
                return true
            }
            if (showPromoGuide()) return true
            if (LandscapeTipsHost.canShowTip()) {
                startGuide(LandscapeTipsHost(this))
                return true
            }

            // An ad was displayed less than a minute ago
            val psiDisplayTimestamp = AdsSettings.psiDisplayTimestamp
            // Example: an ad shown 30,000 ms ago counts as recent and blocks the exclusive guide,
            // while an unset timestamp never blocks it.
            val isPsiRecent = !TimeUtil.isUnset(psiDisplayTimestamp) && now - psiDisplayTimestamp < 60000L
            if (AppConfig.isExclusiveSupported() && options.isExclusiveAllowed() && AppConfig.isStoreBuild() && LaunchStats.launchCount >= 15L && !isPsiRecent) {
                startGuide(ExclusiveGuide(this))
                return true
            }

            if (showSaleReminder()) return true

            if (model.licenseManager.isSaleMode && model.licenseManager.isFree
                && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
                val saleNow = TimeUtil.now()
                val saleTimestamp = options.getSaleTimestamp()
                // The sale counter restarts every 30 days
                if (saleTimestamp == 0L || saleTimestamp + 2592000000L < saleNow) {
                    options.setSaleTimestamp(saleNow)
                    AppPreferences.setLaunchCounter("sale", 0L)
                    AppPreferences.setLaunchDelay("sale", 4L)
                }
                val saleLaunch = AppPreferences.getLaunchThreshold("sale")
                // A threshold of -1 means no sale guide. Otherwise the guide runs once the launch
                // count reaches the threshold, for example 20 launches against a threshold of 20.
                if (saleLaunch != -1L && LaunchStats.launchCount >= saleLaunch) {
                    startGuide(SaleGuide(this))
                    return true
                }
            }

            if (ReportWeatherGuide.isAvailable()) {
                startGuide(ReportWeatherGuide(this))
                return true
            }
            return false
        }

        p("First TimeSwipeGuide()")
        // Reached when the swipe is not learned or a reminder is due; only the reminder case is
        // tracked.
        if (isReminder) {
            Analytics.trackEvent("screen_swipe_reminder", null)
        }
        val guide = SwipeTutorialGuide(this)
        guide.isReminderMode = isReminder
        guide.finishedEvent.add(reminderListener)
        startGuide(guide)
        return true
    }

    fun showSwipeHint() {
        val guide = currentGuide
        // Only a current guide other than LandscapeTipsHost is replaced, and starting the new one
        // cancels it.
        if (guide !is LandscapeTipsHost) {
            val guide1 = LandscapeTipsHost(this)
            guide1.setTipIndex(1)
            guide1.animated = true
            startGuide(guide1)
        }
    }

    private fun continueAfterConsent(controller: GuideController, it: TaskEvent) {
        // The task event is ignored, and a disposed controller shows nothing and records no
        // version code.
        if (controller.disposed) return
        controller.showNextGuide()
        AppPreferences.setLastVersionCode(yo.core.options.AppVersion.getVersionCode())
    }

    protected abstract fun showPromoGuide(): Boolean
    protected abstract fun showSaleReminder(): Boolean
    protected abstract fun onGuidesFinished()
    protected abstract fun showWelcomeGuide2(): Boolean
}
