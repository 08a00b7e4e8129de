/*
 * Binds the shared landscape window to an Android Context, View and Fragment, and drives its
 * lifecycle hooks. onStartHook creates the preload task; onPreloadFinished uses it to wire
 * landscape-change and alarm events; onStartWindow applies sound volume, listens for license
 * changes, refreshes stale weather, runs one-time upgrades and may show a splash ad; onSetup tears
 * controllers and listeners down. Much work hops between the GL thread (glThreadController) and
 * the UI thread, so posted closures re-check isDisposed before touching the view. The fragment
 * must be assigned before anything reads activity or casts it to MainFragment, and onPostStart
 * counts down premium-landscape trial days.
 */
package app.window2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.landscape.AndroidPlatformSupport
import app.landscape.LandscapeIntentUtils
import app.landscape.MainFragment
import app.guide.AndroidGuideController
import app.guide.LandscapeTrialGuide
import app.location.LocationInfoCache as LocationStore
import app.reporting.Crashlytics
import app.tutorial.GuideController
import app.window.ImagePicker
import app.window.LandscapeWindow
import app.window.WindowController
import ae.WizardFinishTask
import yo.lib.mp.gl.landscape.context.AppContext
import app.localization.Localizer
import weather.SceneController
import geometry.DebugFlags
import geometry.Platform
import geometry.Task2
import app.time.TimeUtils
import oc.AppHost
import platform.Action
import subscriptions.SubscriptionNavigator
import oi.EventDispatcher
import rs.core.event.EventListener
import rs.core.event.EventQueue
import rs.core.p
import rs.core.severe
import s8.BitmapManager
import app.storage.StorageRequestCallback
import ui.banner.WindowBannerBridge
import xc.SoundEngine
import xl.LandscapeWizard
import xl.WizardAction
import yo.activity.MainActivity
import yo.app.AppWindowDelegate
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.PopupAdController
import yo.core.options.CoreOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions
import scene.gl.GlSceneView as AndroidGlView

@Suppress("UNUSED_PARAMETER")
abstract class AndroidWindow(val context: Context, val androidView: View, clientItem: String) : LandscapeWindow(clientItem) {
    /**
     * Becomes true in onHostLoaded, just before hostLoadedEvent fires.
     */
    private var hostLoaded = false
    lateinit var container: ViewGroup
    /**
     * Must be assigned by a subclass before activity, dialogs, pickers or trial notices are used;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var fragment: Fragment
        protected set
    /**
     * When true, onStartWindow shows the splash ad if the window is neither started nor paused and
     * shouldSkipSplashAd is false; showSplashAd clears it, so one request shows at most one ad.
     */
    var pendingSplashAd: Boolean = false

    val hostLoadedEvent = EventQueue()
    /**
     * Fired by fireHostLoaded.
     */
    private val disposeEvent = EventQueue()
    /**
     * -1 means unset. onNewIntent sets it five minutes ahead for landscape intents; while it is
     * set, refreshWeatherIfNeeded does nothing, and onResume2 resets it to -1 once the current
     * time passes it.
     */
    private var resumeDeadline = -1L

    init {
        appDelegate = AppWindowDelegate(this)
        platformSupport = AndroidPlatformSupport()
    }

    /**
     * Casts every event to LandscapeWizard.Result, so an event of another type throws
     * ClassCastException.
     */
    class WizardResultListener : EventListener<Any> {
        override fun onEvent(e: Any) {
            onResult(e as LandscapeWizard.Result)
        }

        fun onResult(e: LandscapeWizard.Result) {
            p("Wizard finished, result=" + e.result)
            val config = WizardFinishTask.config
            // The finish task depends only on the shared config being enabled, not on the wizard's
            // result value.
            if (config.isEnabled) {
                var wizardFinishTask = WizardFinishTask()
                wizardFinishTask.start()
            }
        }
    }

    private var guideControllerOrNull: SceneController? = null
    private var popupAdControllerOrNull: PopupAdController? = null
    private var wizardHandle: WindowBannerBridge? = null

    /**
     * Created on first read and cached; onPreloadFinished starts it when scenes are enabled.
     */
    val guideController: SceneController
        get() {
            var result = guideControllerOrNull
            if (result == null) {
                result = SceneController(this)
                this.guideControllerOrNull = result
            }
            return result
        }

    /**
     * Created on first read; onSetup disposes it and nulls the backing field, while
     * onSettingsChanged reads the field directly so it never creates one.
     */
    private val popupAdController: PopupAdController
        get() {
            var result = this.popupAdControllerOrNull
            if (result == null) {
                result = PopupAdController(this)
                this.popupAdControllerOrNull = result
            }
            return result
        }

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached.
     */
    val activity: Activity
        get() = this.fragment.requireActivity()

    protected abstract fun onWindowSetup()
    fun onStartupComplete() {
        onWindowSetup()
    }

    /**
     * Throws ClassCastException if the base glView is another view type.
     */
    val glView2: AndroidGlView
        get() = glView as AndroidGlView

    /**
     * Each call creates and binds a new bridge, and onSetup unbinds whichever bridge was stored
     * last.
     */
    fun startWizard() {
        val b = WindowBannerBridge(this)
        // The extra-hidden state is copied only when pauseLevel is not 2 and the fragment is a
        // MainFragment hosted by MainActivity; otherwise the bridge keeps its default.
        if (this.pauseLevel != 2 && fragment is MainFragment) {
            val f = fragment as MainFragment
            val a = f.requireActivity()
            if (a is MainActivity) {
                b.setExtraHidden(a.isExtraHidden())
            }
        }
        b.bind()
        wizardHandle = b
    }

    private fun showLicenseLimitNotice() {
        // The limit is read on the calling thread and applied to the model on the GL thread.
        val count = YoModel.licenseManager.limitedDaysCount
        this.glThreadController.post { applyLicenseLimit(this, count) }
    }

    private fun applyLicenseLimit(w: AndroidWindow, daysLimit: Int) {
        // The posted task may run after disposal, when the game view can no longer be used.
        if (w.isDisposed) return
        w.gameView.model().licenseTrial.daysLeft = daysLimit
    }

    /**
     * Skips the ad when splash ads are disabled in debug options, when pauseLevel is 1 and a guide
     * is showing, or when no native splash is loaded and the buy-unlimited interstitial was shown
     * within its remote timeout.
     */
    private fun shouldSkipSplashAd(): Boolean {
        if (DebugOptions.isSplashAdsDisabled()) return true
        if (pauseLevel == 1 && this.geoBridge.currentGuide != null) return true
        val nativeSplashOwner = YoModel.ad.nativeSplashOwner
        if (!nativeSplashOwner.isLoaded) {
            val lastTimeMillis = AdsSettings.psiBuyUnlimitedTimestamp
            val psi_buy_unlimited_timeout = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
            if (!TimeUtils.isUnset(lastTimeMillis)) {
                // The timeout is in seconds: a timestamp of 1,000,000 ms with a 600 s timeout
                // expires at 1,600,000 ms, so at 1,200,000 ms the ad is skipped.
                val expire = lastTimeMillis + psi_buy_unlimited_timeout * 1000
                val now = TimeUtils.now()
                if (now < expire) return true
            }
        }
        return false
    }

    private fun toggleRegion(window: AndroidWindow) {
        // Flips the flag; toggleRegionAction posts this to the GL thread.
        window.glView2.controller().isRegionEnabled = !window.glView2.controller().isRegionEnabled
    }

    private fun disposeBitmapCheck() {
        // The bitmap check waits for the UI thread, so it runs after the rest of onSetup,
        // including the base teardown.
        Platform.uiThread().post { this.reportLeakedBitmaps() }
    }

    private fun reportLeakedBitmaps() {
        // Reports only when the debug flag is on, the host is no longer active and the bitmap
        // manager still holds items.
        if (DebugFlags.bitmapLeakCheck && !AppHost.isActive && BitmapManager.hasItems()) {
            p(
                """
                BitmapManager...
                ${BitmapManager.dump()}
                """.trimIndent()
            )
            val forwarder = Crashlytics.forwarder
            forwarder.setStringKey("items", BitmapManager.dump())
            severe("YoWindow.dispose() Items left in BitmapManager")
        }
    }

    override fun onResume2() {
        // An expired deadline is cleared so weather refreshes resume; refreshing also waits until
        // preloading is done.
        if (this.resumeDeadline != -1L && TimeUtils.now() > this.resumeDeadline) {
            this.resumeDeadline = -1L
        }
        if (this.isPreloadDone()) {
            refreshWeatherIfNeeded()
        }
    }

    override fun onPause2() {
    }

    // Weather is re-downloaded on user entrance when it is older than the remote timeout
    private fun refreshCurrentWeatherIfNeeded() {
        val timeout = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        // A timeout of -1 turns the refresh off.
        if (timeout == -1L) return
        val current = gameView.location().weather.current
        val now = TimeUtils.now()
        val lastUpdateTime = current.lastUpdateTime
        // Weather that was never downloaded is not fetched from here.
        if (TimeUtils.isUnset(lastUpdateTime)) return
        // With a 600,000 ms timeout, a last update at 1,000,000 and now at 1,700,000, the age of
        // 700,000 exceeds the timeout and a download starts; an age exactly equal to it does not.
        if (timeout < now - lastUpdateTime) {
            current.createDownloadTask(false, 300000L, false).start()
        }
    }

    private fun refreshForecastWeatherIfNeeded() {
        val timeout = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (timeout == -1L) return
        val forecast = gameView.location().weather.forecast
        val now = TimeUtils.now()
        val lastUpdateTime = forecast.lastUpdateTime
        if (TimeUtils.isUnset(lastUpdateTime)) return
        if (timeout < now - lastUpdateTime) {
            forecast.createDownloadTask(false, 300000L, false).start()
        }
    }

    private fun refreshWeatherIfNeeded() {
        // During the five minutes after a landscape intent, neither current nor forecast weather
        // is refreshed.
        if (resumeDeadline != -1L) return
        refreshCurrentWeatherIfNeeded()
        refreshForecastWeatherIfNeeded()
    }

    private fun discardAllDigests() {
        p("YoWindow.discardDigestsForAllLocations()...")
        // Every cached location's digest is discarded before the store itself is cleared.
        val map = LocationStore.locations()
        for ((_, value) in map.entries) {
            val digest = value.digest()
            p("digest discarded: ${digest.id}, ${digest.name}")
            digest.discard()
        }
        LocationStore.clear()
    }

    override fun onStartHook() {
        p("AndroidWindow.doCreate(), before create preload task")
        // onPreloadFinished throws if this task has not been created.
        val task = AndroidPreloadTask(this)
        // Events from the landscape configurator are passed on to EventDispatcher.
        task.setLandscapeConfigurator(::handleEvent)
        this.preloadTask = task
    }

    private fun handleEvent(e: AppContext) {
        EventDispatcher.dispatch(e)
    }

    private fun onLandscapeChanged(w: AndroidWindow, landscapeId: String, fromUser: Boolean) {
        // Trial notices need the main screen, so other fragments ignore landscape changes.
        if (w.fragment is MainFragment) {
            w.notifyTrialLandscape(landscapeId, fromUser)
        }
    }

    private fun scheduleAlarmList(w: AndroidWindow) {
        // Deferred on the UI thread, where starting an activity belongs.
        Platform.uiThread().postLater { openAlarmList(w) }
    }

    private fun openAlarmList(w: AndroidWindow) {
        val intent = Intent(w.context, AlarmListActivity::class.java)
        // With CLEAR_TOP, an alarm list already in the task is brought forward, and the activities
        // above it are closed, instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        w.context.startActivity(intent)
    }

    private fun pauseGlView(w: AndroidWindow) {
        // Called on the GL thread from onContentStop; the surface pause then hops to the UI
        // thread.
        if (w.isDisposed) return;
        Platform.uiThread().postLater { pauseGlViewNow(w) }
    }

    private fun pauseGlViewNow(w: AndroidWindow) {
        w.glView2.getGlSurfaceView().onPause()
    }

    /**
     * The "#random" listener is removed first, so it goes even when touch is disabled and only the
     * base teardown runs.
     */
    public override fun onSetup() {
        randomSwitchListener?.let { YoModel.landscapeManager.randomController.onSwitch.remove(it) }
        if (LandscapeWindow.logEnabled) {
            p("YoWindow.dispose(), this=" + this)
        }

        if (!isTouchEnabled()) {
            super.onSetup()
            return
        }

        // The game view is released before the GL view is disposed, and both only when GL is
        // ready.
        if (isGlReady()) {
            gameView.release()
        }
        wizardHandle?.unbind()
        wizardHandle = null

        popupAdControllerOrNull?.dispose()
        popupAdControllerOrNull = null

        nativePopupAdController?.dispose()
        setNativePopupAdController(null)

        pixiRoot?.dispose()
        pixiRoot = null

        // Removal works because onLicenseChanged is one stored lambda, the same instance
        // onStartWindow added.
        YoModel.licenseManager.onChange.removeListener(this.onLicenseChanged)
        if (isGlReady()) {
            glView2.dispose()
        }
        soundManager.release()
        disposeBitmapCheck()
        super.onSetup()
    }

    override fun onPostStart() {
        // Trial counting is skipped for orientation mode 2 and for fragments other than
        // MainFragment.
        if (glView.orientationMode() == 2) return
        if (fragment !is MainFragment) return

        val landscapeManager = YoModel.landscapeManager
        val licenseManager = YoModel.licenseManager

        val locationId = YoModel.locationManager.currentLocationId()
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        // "#random" has no single landscape to count trial days against.
        if (landscapeId == "#random") return
        val resolvedLandscapeId = YoModel.landscapeManager.resolveLandscapeId(landscapeId)
        val info = LandscapeInfoCollection.getOrNull(resolvedLandscapeId)
        // An unknown landscape is reported to Crashlytics and skipped, with no trial change.
        if (info == null) {
            val fw = Crashlytics.forwarder
            fw.setStringKey("landscapeId", resolvedLandscapeId)
            fw.recordException(IllegalStateException("doNotifyLandscapeTrialIfRequired(), landscape not found, skipped"))
            return
        }
        // Trials apply only to free-license users on premium landscapes that no native-landscape
        // allowance or debug option unlocks; a counter of 0 with a set timestamp means the trial
        // already ended.
        if (!licenseManager.isFree) return
        if (!info.isPremium) return
        if ((info.isNative && licenseManager.allNativeLandscapesAllowed())) return
        if (DebugOptions.isLandscapesLockingDisabled()) return
        if ((info.trialDaysCounter == 0) && !TimeUtils.isUnset(info.trialTimestamp)) return
        var trialDaysCounter = info.trialDaysCounter
        // A negative counter is reported and clamped to 0, which then counts as expiry below.
        if (trialDaysCounter < 0) {
            val forwarder = Crashlytics.forwarder
            forwarder.recordException(IllegalStateException("trialDaysCounter is negative, fixed"))
            trialDaysCounter = 0
        }
        var notify = false
        val oldTimestamp = info.trialTimestamp
        val currentTimestamp = Platform.time()
        // On first use the timestamp is set below and the guide opens with startTrial true.
        if (TimeUtils.isUnset(oldTimestamp)) {
            // first time using landscape
            notify = true
        } else {
            val d = currentTimestamp - oldTimestamp
            // At most one day is used up per call: with a counter of 3 and a last use 1.5 days ago
            // (129,600,000 ms), the counter drops to 2 and the timestamp moves to now; rewarded
            // trials are not notified for that step.
            if (d > 86400000L && trialDaysCounter > 0) {
                trialDaysCounter--
                info.trialDaysCounter = trialDaysCounter
                info.trialTimestamp = currentTimestamp
                if (trialDaysCounter != 0 && !info.isRewardedTrial) {
                    notify = true
                }
            }
        }
        // A timestamp in the future, as after the clock is set back, is reset to now, so elapsed
        // time is never negative.
        if (TimeUtils.isUnset(oldTimestamp) || oldTimestamp > currentTimestamp) {
            info.trialTimestamp = currentTimestamp
        }

        info.trialDaysCounter = trialDaysCounter
        info.apply()
        // Reaching 0 always notifies, to announce expiry.
        if (trialDaysCounter == 0) {
            // notify about expiration
            notify = true
        }
        val n = if (info.hasManifest) info.manifest.name else "?"
        p("$n, oldTimestamp=" + TimeUtils.format(oldTimestamp) + ", trialDaysCounter=" + info.trialDaysCounter + ", notify=" + notify)
        if (notify) {
            // The guide opens in its starting form only when this was the landscape's first use.
            this.notifyTrialLandscape(resolvedLandscapeId, TimeUtils.isUnset(oldTimestamp))
        }
    }

    private fun noOpAction() {

    }

    /**
     * Passed as the dismissal callback for the splash dialog and interstitial; dismissal itself
     * needs no further step.
     */
    private val onSplashDismissed: () -> Unit = { this.noOpAction() }

    private fun runAction(action: () -> Unit) {
        action.invoke()
    }

    private fun notifyTrialLandscape(landscapeId: String, startTrial: Boolean) {
        // Throws IllegalStateException if the landscape id is unknown.
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        // geoBridge must be an AndroidGuideController here, or the cast throws.
        val controller = this.geoBridge as AndroidGuideController
        val guide = LandscapeTrialGuide(controller, info.getId())
        guide.completed = startTrial
        controller.startGuide2(guide)
    }

    fun toggleRegionAction() {
        this.glThreadController.post { toggleRegion(this) }
    }

    private fun onSplashReady() {
        val w = this
        if (w.isDisposed) return
        w.showSplashAdIfNeeded()
    }

    /**
     * Kept as one stored lambda so the same instance can be added in onStartWindow and removed in
     * onSetup.
     */
    private val onLicenseChanged: () -> Unit = { this.onSplashReady() }

    private fun showSplashAdIfNeeded() {
        this.showLicenseLimitNotice()
        // The root stage starts on the GL thread, and not at all once the window is disposed.
        this.glThreadController.postTask(Task2 {
            if (this.isDisposed) return@Task2
            this.glView2.getRootStage().start()
        })
    }

    private val wizardListener = WizardResultListener()

    override fun onContentStart() {
        // Resuming the surface and disabling touch here are undone in reverse by onContentStop.
        glView2.getGlSurfaceView().onResume()
        this.glView.touchManager().isTouchEnabled = false
    }

    override fun onContentStop() {
        this.glView.touchManager().isTouchEnabled = true
        this.glThreadController.post { pauseGlView(this) }
    }

    override fun onStartWindow() {
        // Pending UI-thread work runs before start-up state is applied.
        Platform.uiThread().flush()
        if (this.pauseLevel == 2) {
            val volume = SoundEngine.instance.volume
            soundManager.setVolume(volume)
        }
        this.showLicenseLimitNotice()
        YoModel.licenseManager.onChange.addListener(this.onLicenseChanged)

        refreshWeatherIfNeeded()

        val options = CoreOptions
        // Each one-time upgrade runs only when the stored version is below the threshold and its
        // flag is unset; the flag is set first, so the upgrade is not repeated. A fresh install
        // has no old digests, and its locations stay stored.
        if (!yo.core.options.AppPreferences.isFreshInstall() && options.versionCode() < 461 && !options.isDigestsUpgraded()) {
            options.setDigestsUpgraded(true)
            discardAllDigests()
        }
        if (!yo.core.options.AppPreferences.isFreshInstall() && options.versionCode() < 535 && !options.isRegionsUpgraded()) {
            p("Upgrading regions")
            options.setRegionsUpgraded(true)
            discardAllDigests()
        }
        if (!yo.core.options.AppPreferences.isFixAerisStationPrefixesMigrated) app.tasks.FixAerisStationPrefixesTask().start()

        // The popup ad controller starts only for pauseLevel 1, and not when splash ads are
        // disabled in debug options.
        if (this.pauseLevel == 1) {
            if (!DebugOptions.isSplashAdsDisabled()) this.popupAdController.start()
        }
        if (this.pendingSplashAd && !isStarted() && !isPaused() && !shouldSkipSplashAd()) {
            showSplashAd()
        }
        this.StartupMarker.mark()
    }

    fun onHostLoaded() {
        if (LandscapeWindow.logEnabled) {
            p("YoWindow.onHostLoaded()")
        }
        hostLoaded = true
        hostLoadedEvent.fire()
    }

    /**
     * The display time is recorded and the pending flag cleared first; a loaded native splash
     * opens as a dialog, else users who cannot unlock for people get the interstitial, and
     * otherwise nothing shows.
     */
    private fun showSplashAd() {
        val settings = AdsSettings
        settings.timestampPsiDisplay()
        this.pendingSplashAd = false
        if (YoModel.ad.nativeSplashOwner.isLoaded) {
            this.splashAdController.openDialog(onSplashDismissed)
            return
        }

        if (!YoModel.licenseManager.canUnlockForPeople) {
            val onDismiss = onSplashDismissed
            this.popupAdController.showYoInterstitial { runAction(onDismiss) }
            // This timestamp opens the window in which shouldSkipSplashAd suppresses later splash
            // ads.
            settings.timestampPsiBuyUnlimited()
        }
    }

    fun isPsiDisplayExpired(): Boolean {
        val now = TimeUtils.now()
        // in seconds
        val timeout = YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec")
        val timestamp = AdsSettings.psiDisplayTimestamp
        // With a 3,600 s timeout and a timestamp of 1,000,000 ms, the display expires after
        // 4,600,000 ms; an unset timestamp counts as expired.
        return TimeUtils.isUnset(timestamp) || now > timestamp + timeout * 1000
    }

    override fun createBannerController(): BannerController {
        return AndroidBannerController("ca-app-pub-0000000000000000/0000000000", context, androidView)
    }

    override fun createGuideController(): GuideController {
        return AndroidGuideController(this)
    }

    override fun openImagePicker(imageSource: ImagePicker.ImageSource) {
        // Other fragments ignore the request, as do sources other than camera and gallery.
        val mainFragment = fragment as? MainFragment ?: return
        if (imageSource == ImagePicker.ImageSource.Camera) {
            mainFragment.openCamera()
        } else if (imageSource == ImagePicker.ImageSource.Gallery) {
            mainFragment.openGallery()
        }
    }

    override fun createNativePopupAdController(): NativePopupAdController? {
        // Throws ClassCastException when the fragment is not a MainFragment.
        val activityFragment = this.fragment as MainFragment
        return AndroidSimpleNativePopupAdController(activityFragment)
    }

    override fun createWindowController(): WindowController {
        return AndroidWindowController(this)
    }

    override fun onPreloadFinished() {
        val aa = this.preloadTask ?: throw IllegalStateException("Required value was null.")
        // A missing UI atlas is reported but loading continues; missing landscape info throws
        // instead.
        if (aa.uiAtlasTask.atlas() == null) {
            severe("uiAtlas is null")
            Crashlytics.forwarder.recordException(IllegalStateException("uiAtlas is null"))
        }
        val landscape = aa.landscape
        if (landscape.info() == null) {
            throw IllegalStateException(
                """
                        landscape.info is null, landscape=$landscape, landscape.isDisposed()=${landscape.isDisposed}, landscape.isInitialised()=${landscape.isInitialised}
                        """.trimIndent()
            )
        }
        val controller = glView.controller().getLandscapeController()
        // Landscape changes and landscape alarms are routed through this window, the alarm opening
        // the alarm list.
        controller.setOnLandscapeChanged { landscapeId, fromUser -> onLandscapeChanged(this, landscapeId, fromUser) }
        controller.onLandscapeAlarm().add { scheduleAlarmList(this) }
        if (DebugFlags.sceneEnabled) {
            this.guideController.start()
        }
    }

    override fun onCheckReady(): Boolean {
        val w = this.context.resources.configuration

        // The window counts as ready only in portrait orientation.
        return w.orientation == Configuration.ORIENTATION_PORTRAIT
    }


    fun checkLicense(callback: (Boolean) -> Unit) {
        Platform.uiThread().flush()
        if (this.isPreloadDone() && this.gameController.isReady()) {
            callback.invoke(true)
        }
        // In landscape-edit mode the editor's back action gives the answer.
        if (this.mode == LandscapeWindow.Mode.EDIT_LANDSCAPE) {
            val result = editLandscapeController.onBackAction();
            callback.invoke(result)
            return
        }
        // Otherwise the zoom check runs on the GL thread.
        glThreadController.post { checkLicenseForCallback(this, callback) }
    }

    private fun checkLicenseForCallback(w: AndroidWindow, callback: (Boolean) -> Unit) {
        // A zoomed stage is restored and the callback gets true; otherwise false, both delivered
        // later on the UI thread.
        val controller = w.glView.controller().getStage().getTouchController()
        if (controller.isInZoom()) {
            controller.restoreTransform()
            Platform.uiThread().postLater { callback.invoke(true) }
            return
        }
        Platform.uiThread().postLater { callback.invoke(false) }
    }

    abstract fun dispatchAction(action: Int)

    fun fireHostLoaded() {
        // Fires disposeEvent; hostLoadedEvent is fired by onHostLoaded.
        this.disposeEvent.fire()
    }

    override fun onSettingsChanged() {
        // Only a popup ad controller that already exists is asked to show.
        this.popupAdControllerOrNull?.requestShow()
    }

    fun onNewIntent(i: Intent) {
        // Every new intent clears the deadline; a landscape intent sets it 300,000 ms (five
        // minutes) ahead.
        this.resumeDeadline = -1L
        if (LandscapeIntentUtils.isLandscapeIntent(i)) {
            val timeout = 5.0 * 60 * 1000
            this.resumeDeadline = TimeUtils.now() + timeout.toLong()
        }
    }

    fun showSaveLandscapeDialog() {
        val builder = AlertDialog.Builder(this.fragment.requireContext())
        val title = Localizer.localize("Would you like to save the landscape?")
        builder.setMessage(Localizer.localize("Keep the landscape even if YoWindow is uninstalled."))
        builder.setTitle(title)
        builder.setNegativeButton(Localizer.localize("Skip"), null)
        val w = this
        // Save opens the save wizard; Skip has no listener and only closes the dialog.
        builder.setPositiveButton(Localizer.localize("Save") + "...") { di, i -> onSaveLandscapeConfirmed(w, di, i) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onSaveLandscapeConfirmed(w: AndroidWindow, di: DialogInterface?, i: Int) {
        val f = w.fragment
        // Throws ClassCastException when the fragment is not a MainFragment.
        val container = (w.fragment as MainFragment).getActivityResultController()
        val wizard = LandscapeWizard(f, container)
        // The same listener instance is added to each wizard this dialog starts.
        wizard.resultEvent.addListener(w.wizardListener)
        wizard.start(WizardAction.SAVE_LANDSCAPE)
    }

    abstract fun requestPermissions(permissions: Array<out String>?, callback: StorageRequestCallback)

    /** Opens the purchase screen from an offer of a paid feature; [saleType] says which offer it was. */
    fun openPurchaseScreen(saleType: Int) {
        SubscriptionNavigator.open(activity, saleType)
    }

    /**
     * Maps each Action to its wrapping lambda, so remove can pass the same instance to
     * orientationEvent.
     */
    private val orientationActions = HashMap<Action, () -> Unit>()

    /** Whether [action] runs when the window turns between portrait and landscape. */
    fun contains(action: Action): Boolean = orientationActions.containsKey(action)

    /** Runs [action] each time the window turns between portrait and landscape. */
    fun add(action: Action) {
        // Adding an action twice is ignored.
        if (contains(action)) return
        val callback = { action.run() }
        orientationActions[action] = callback
        orientationEvent.addCallback(callback)
    }

    fun remove(action: Action) {
        // The wrapper leaves the map and the event together.
        orientationEvent.remove(orientationActions.remove(action))
    }

    /**
     * The organizer opens through the platform host (the main screen's, with the parameters as its
     * start bundle, or the TV's activity); a landscape chosen there is kept and opened.
     */
    override fun openLandscapeOrganizer(parent: Any?, params: MutableMap<String, Any>?, callback: ((yo.lib.mp.model.ui.LandscapeOrganizerResult) -> Unit)?) {
        // The organizer starts at the landscape id given in params under "landscapeId", if any.
        maskDialog().organizeLandscape(params?.get("landscapeId") as? String, params) { result ->
            val landscapeId = result.selectedLandscapeId
            // Only an OK result carrying a landscape id changes the location's landscape; the
            // caller's callback gets every result.
            if (result.resultCode == resultcode.ResultCodes.OK && landscapeId != null) selectLandscapeForLocation(landscapeId, result.surpriseId)
            callback?.invoke(result)
        }
    }

    /**
     * The location picker opens over the main screen; the location it returns is selected and shown, with its landscape.
     * Closed without one, the selected location's landscape shows (its properties, opened from the list, may have changed it).
     */
    override fun openLocationSearch() {
        val main = fragment as? MainFragment ?: return
        val results = main.activityResultController
        // The listener is subscribed before launch, under the same request code, so the picker's
        // result reaches it.
        results.subscribe(REQUEST_LOCATION_SEARCH, EventListener<Any> { e ->
            val result = e as xl.ActivityResultController.ActivityResultEvent
            val locationId = result.intent?.getStringExtra("locationId")
            if (result.resultCode == Activity.RESULT_OK && locationId != null) {
                YoModel.locationManager.selectLocation(locationId, true)
                // The location is selected in the manager and in the game view, and its resolved
                // landscape opens after the game view has switched.
                gameView.location().selectLocation(locationId) { openLandscape(YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId), false) }
            } else openSelectedLandscape()
        })
        results.launch(REQUEST_LOCATION_SEARCH, main, Intent(context, yo.location.ui.mp.search.LocationPickerActivity::class.java))
    }

    /** The selected location's landscape opens, as its properties may have changed it. */
    fun openSelectedLandscape() {
        openLandscape(YoModel.landscapeManager.resolveLandscapeIdForLocationId(YoModel.locationManager.selectedId), false)
    }

    private companion object {
        const val REQUEST_LOCATION_SEARCH = 21
    }

    /** The "#random" listener of this window, removed when the window is disposed or another replaces it. */
    private var randomSwitchListener: EventListener<Any?>? = null

    /**
     * The landscape chosen in the organizer is kept for the selected location and opened in the
     * window; a surprise picked for it plays once it shows.
     */
    private fun selectLandscapeForLocation(landscapeId: String, surpriseId: String? = null) {
        val locationManager = YoModel.locationManager
        // Without cached info for the resolved selected location nothing is saved, but the
        // landscape still opens.
        val info = app.location.LocationInfoCache.find(locationManager.resolveId(locationManager.selectedId))
        if (info != null) {
            info.setLandscapeId(landscapeId)
            info.apply()
            locationManager.save()
        }
        val landscapeManager = YoModel.landscapeManager
        if (landscapeId == yo.lib.mp.model.LandscapeManager.RANDOM_ID) {
            // "#random" stays the location's choice; the window shows the random landscape, and the
            // next one once it is switched to (the first as soon as it has been downloaded).
            val random = landscapeManager.randomController
            // Any earlier listener is removed, so only one waits on the random switch.
            randomSwitchListener?.let { random.onSwitch.remove(it) }
            random.onSwitch.addOnce(EventListener<Any?> {
                // At switch time the landscape opens only if the selected location still uses
                // "#random".
                if (landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId) == landscapeId) openLandscape(landscapeManager.resolveLandscapeId(landscapeId), true)
            }.also { randomSwitchListener = it })
            random.seeCurrent()
        }
        // The resolved landscape opens at once too, without waiting for a switch.
        val task = openLandscape(landscapeManager.resolveLandscapeId(landscapeId), true)
        if (surpriseId == null) return
        val nest = glView.hud.landscapeNest
        // Without an open task the surprise runs on the GL thread later; with one, only after the
        // task succeeds.
        if (task == null) glThreadController.postLater { nest.landscape.performAction(surpriseId) }
        else task.onFinishSignal.listen { if (task.isSuccess) nest.landscape.performAction(surpriseId) }
    }

    /** The current weather's settings open over the main screen; any other section opens the main screen's menu. */
    override fun openSettings(section: String?) {
        if (section == "currentSettings") (fragment as? MainFragment)?.openCurrentWeatherSettings2() else openMenu(0)
    }

    /** The alert shows over the main screen, with its buttons and image. */
    override fun showAlert(title: String?, message: String?, buttons: List<rs.lib.mp.ui.EventBox>, imageId: String?) {
        (fragment as? MainFragment)?.shareController?.showAlert(title, message, buttons, imageId)
    }

    /** The main screen's menu opens (as a list, wherever [position] asks). */
    override fun openMenu(position: Int) {
        (fragment as? MainFragment)?.overflowMenuController?.show()
    }

    /** The window's landscape and location, as the screens over it read them. */
    val landscapeViewModel = LandscapeViewModel()

    inner class LandscapeViewModel {
        // The window itself, for screens that hold only the view model.
        val mainWindow: AndroidWindow
            get() = this@AndroidWindow
        val locationController = LocationViewModel()
    }

    /** The window's location as the TV screen reads it. */
    inner class LocationViewModel {
        val locationManager: app.location.LocationManager
            get() = YoModel.locationManager

        /** While the first location's info is still downloading. */
        val isLoading: Boolean
            get() = locationManager.infoDownloader.hasPendingLocation()

        /** The location manager's changes. */
        val change: rs.core.event.EventSignal<rs.core.event.DeltaEvent>
            get() = locationManager.onChange

        /** Home is shown and follows the geolocation. */
        val isGeoLocation: Boolean
            get() = app.location.LocationManager.HOME == locationManager.selectedId && locationManager.isEnabled

        val mainInfo: app.location.LocationInfo?
            get() = gameView.location().getMainInfo()

        /**
         * Looks up the info of the resolved location id, not the raw selected id.
         */
        fun currentInfo(): app.location.LocationInfo = LocationStore.getLocationInfo(locationManager.resolvedLocationId)
    }

    init {
        maskDialogHost = yo.app.AuthorLandscapeWizard(this)
    }
}
