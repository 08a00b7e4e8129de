/*
 * AppHost is the process-wide singleton that boots the application in two stages. onCreate
 * installs analytics and crash reporting, sets billing and release flags, checks float NaN, and
 * then initHostOnCreate sets up flags, storage, locale resources, lifecycle callbacks and the
 * screen broadcast receiver. The second stage starts when loadHost runs the single HostLoadTask,
 * whose finish calls onHostLoaded to start the model, location monitoring, widget and notification
 * controllers, and advertising. Fields such as activeCount, paused, screenOn, orientation and
 * uiMode hold state that the receiver, the listeners and onConfigChanged compare against to fire
 * events only on changes. Calls must come in order: onCreate first, and init(model) before the
 * load task finishes.
 */
package oc

import app.android.NightMode
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Debug
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import b9.SplashAd
import app.landscape.download.Landscape
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import localization.LocaleLoadTask
import d8.LocaleLoader
import d8.LocaleRegistry
import app.localization.Localizer
import app.location.GeoLocationMonitor
import app.window.LandscapeWindow
import app.reporting.Analytics
import app.reporting.AnalyticsService
import app.reporting.Crashlytics
import app.reporting.CrashlyticsService
import app.weather.WeatherUpdater
import config.AppFlags
import timer.RsTimer
import app.time.TimeUtils
import java.util.HashMap
import java.util.HashSet
import bootstrap.Bootstrap
import l8.PathUtils
import app.landscape.LandscapeProvider
import app.landscape.MainFragment
import nk.DebugDialogHost
import nm.ForegroundMonitor
import ok.PromoController
import p8.PlatformFlags
import p8.RuntimeFlags
import ads.AppAdvertisingFactory
import oc.ActivityDelegateFactory
import oc.LandscapeProviderFactory
import pe.SignInClientFactory
import pk.DashboardController
import app.ambient.AlarmController
import qe.AdViewFactoryProvider
import yo.lib.mp.model.ad.InterstitialOwner
import qe.RewardedOwner
import r8.IAndroidBillingService
import rb.ActivityRegistry
import rb.ViewFlags
import re.AndroidFileSystem
import ih.AndroidDocumentSystem
import notification.temperatureleap.TemperatureLeapNotificationController
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.event.EventQueue
import rs.core.info
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import sc.WidgetSelectionController
import sk.AppIcons
import tb.ProviderSetup
import tc.PushInitializer
import app.storage.LandscapeStorage2
import app.storage.AndroidPermissionPolicy
import ua.ActivityDelegate
import wc.HostLoadTask
import wc.HostModel
import xc.AppOptions
import xd.NotificationGate
import xl.BaseFragment
import xl.FragmentFlags
import platform.Action
import geometry.AdConfig
import geometry.AndroidBannerConfig
import geometry.DebugFlags
import geometry.Platform
import geometry.Scheduler
import config.OptionsRegistry
import yo.activity.MainActivity
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.app.view.ads.AppOpenAdOwner
import yo.core.options.AppPreferences
import yo.core.options.DebugOptions2
import yo.core.options.TimeOptions
import yo.host.YoWindowApplication
import yo.host.service.OngoingNotificationManager
import yo.host.service.OngoingNotificationService
import yo.host.worker.RuConfigDownloadWorker
import yo.host.worker.WeatherDownloadWorksController
import yo.lib.mp.model.Version
import yo.lib.mp.model.YoAdvertising
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.landscape.AndroidRandomLandscapeController
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.notification.rain.RainNotificationController
import yo.notification.rain.RainWeatherUpdateWorker
import yo.wallpaper.WallpaperController
import z7.DeviceUtils

object AppHost {
    private const val startupTraceEnabled: Boolean = false
    private const val hostLoadTraceEnabled: Boolean = false
    /**
     * Set in onCreate. The context getter reads it, so any earlier use throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var application: YoWindowApplication
    /**
     * Assigned by init. onHostLoaded and optionsSaveListener read model.locationManager, so init
     * must run before the host load task finishes.
     */
    lateinit var model: HostModel
    /**
     * Assigned in onHostLoaded and started later by onBackgroundStop, which onHostLoaded posts to
     * the main thread.
     */
    lateinit var weatherDownloadWorksController: WeatherDownloadWorksController
        private set
    /**
     * Set in onCreate. The instance getter throws IllegalStateException until then.
     */
    private var ourInstance: AppHost? = null
    private var initialized: Boolean = false
    /**
     * uiMode bits from the last applied configuration. onConfigChanged compares their night bits
     * against each new configuration.
     */
    private var uiMode: Int = 0
    /**
     * A set, so adding the same listener twice registers it once. Every member is called on each
     * orientation change.
     */
    private val listeners = HashSet<OrientationListener>()
    private lateinit var homeScreenController: DebugDialogHost
    private lateinit var alarmController: AlarmController
    private var lifecycleCallbacks: LifecycleCallbacks? = null
    /**
     * Balance of beginCount and endCount calls. onCountChanged fires only when the count moves
     * between 0 and 1.
     */
    private var activeCount = 0
    private var paused = false
    lateinit var applicationBackgroundMonitor: ApplicationBackgroundMonitor
    /**
     * The id last given to createLocationMonitor. optionsSaveListener rebuilds the monitor only
     * when the effective id differs from this one.
     */
    private lateinit var geoLocationServiceId: String
    private var startTimeMillis: Long = 0
    private var launchController: TestButton? = null
    var dashboardController: DashboardController? = null
        private set
    var ongoingNotificationService: OngoingNotificationManager? = null
        private set
    private lateinit var promoController: PromoController
    /**
     * Last seen orientation, seeded in initHostOnCreate so the first configuration change is
     * compared against the real value.
     */
    private var orientation: Int = 0
    /**
     * Result of checkFloatNaN. When it is non-null, onCreate skips initHostOnCreate entirely.
     */
    private var initException: Exception? = null
    lateinit var widgetUpdateController: WidgetUpdateController
        private set
    private lateinit var filesPurgeController: FilesPurgeController
    lateinit var crashlytics: CrashlyticsService
    /**
     * Created on the first finished options save and reused after that.
     */
    private var purgeTimer: RsTimer? = null
    private lateinit var rainNotificationController: RainNotificationController
    private lateinit var temperatureLeapNotificationController: TemperatureLeapNotificationController
    /**
     * Last known screen state. It is seeded from DeviceUtils in initHostOnCreate, so broadcasts
     * that do not change it dispatch nothing.
     */
    private var screenOn = false
    lateinit var analytics: AnalyticsService
    /**
     * The one HostLoadTask for the process, created by the first loadHost call.
     */
    private var hostLoadTask: HostLoadTask? = null
    /**
     * Updated only by endCount(true) and exposed as lastRemoteConfigAttemptTimestamp.
     */
    private var lastAttemptTime: Long = 0
    private var onResumeEvent = EventQueue()
    private var onCountChangedEvent = EventQueue()

    @JvmField
    var onScreenOnEvent = EventQueue()

    @JvmField
    var onScreenOffEvent = EventQueue()

    @JvmField
    var onConfigChangedEvent = EventQueue()

    @JvmField
    var testMode: Boolean = false

    @JvmField
    var geoTrackerFactory = GeoTrackerFactory()

    /**
     * Reports active once the host load task has finished. schedule routes through loadHost, so
     * the callback runs at once if loading is done, or else when the task finishes.
     */
    @JvmField
    var readinessChecker: Scheduler = object : Scheduler() {
        override fun isActive(): Boolean {
            return isLoadTaskFinished
        }

        override fun schedule(onReady: geometry.Task2) {
            loadHost(onReady)
        }
    }

    /**
     * Lazy, so the AppOpenAdOwner is built on the first value access. initAdvertising makes that
     * access only when ad.canRequestAds is true.
     */
    val appOpenAdOwnerFactory: Lazy<AppOpenAdOwner> = lazy { createAppOpenAdOwner() }

    /**
     * Always returns null.
     */
    val splashAdRequest: SplashAd.Request?
        get() = null

    private lateinit var widgetSelectionController: WidgetSelectionController

    private var advertisingFactory = AppAdvertisingFactory()

    /**
     * Created on first access through foregroundMonitor with the application, so that access must
     * come after onCreate.
     */
    private val foregroundMonitorLazy: Lazy<ForegroundMonitor> = lazy { createForegroundMonitor() }

    @JvmStatic
    val instance: AppHost
        get() = checkNotNull(ourInstance) { "ourInstance is null" }

    /**
     * On ACTION_SCREEN_ON the receiver re-reads the real state rather than trusting the action,
     * and dispatches only if that state differs from screenOn. For example, if screenOn is false
     * and isScreenOn returns true, it sets screenOn to true and fires onScreenOnEvent. If
     * isScreenOn returns false, nothing happens.
     */
    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        public override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (Intent.ACTION_SCREEN_ON == action) {
                val isScreenOn = DeviceUtils.isScreenOn(context)
                val isOnEvent = screenOn != isScreenOn
                if (isOnEvent) {
                    screenOn = isScreenOn
                    if (isScreenOn) {
                        onScreenOnEvent.dispatch()
                    } else {
                        onScreenOffEvent.dispatch()
                    }
                }
                return
            }
            // An OFF broadcast dispatches only when the screen was on, so repeated OFF broadcasts
            // produce a single event.
            if (Intent.ACTION_SCREEN_OFF == action && screenOn) {
                screenOn = false
                onScreenOffEvent.dispatch()
            }
        }
    }

    /**
     * Registered on options changes in onHostLoaded. Below API 31 it forwards the change to the
     * ongoing notification manager. It then recomputes the location service id: the DebugOptions2
     * override if set, otherwise the default provider name.
     */
    private val optionsSaveListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                val service = ongoingNotificationService
                service?.onOptionsChanged()
            }
            var locationServiceId = DebugOptions2.locationServiceId
            if (locationServiceId == null) {
                locationServiceId = GeoLocationMonitor.providerName
            }
            if (geoLocationServiceId != locationServiceId) {
                geoLocationServiceId = locationServiceId
                val locationManager = model.locationManager
                // A new monitor is created only when the id has changed, so ordinary option saves
                // keep the existing location monitor.
                locationManager.geoLocation.setMonitor(
                    geoTrackerFactory.createLocationMonitor(application, geoLocationServiceId)
                )
            }
        }
    }

    /**
     * Each finished options save restarts the purge countdown.
     */
    private val optionsFinishListener: () -> Unit = { startPurgeTimer() }

    val context: Context
        get() = application

    /**
     * Falls back to "en" when the language of the given locale is not among
     * Localizer.supportedLanguages. The Localizer switches only after LocaleLoadTask finishes, so
     * the old locale stays active until then.
     */
    private fun applyLocale(locale: String) {
        var locale = locale
        val lang = Localizer.toLanguage(locale)
        if (Localizer.supportedLanguages().indexOf(lang) == -1) {
            locale = "en"
        }
        val task = LocaleLoadTask(null)
        task.setOnFinishCallbackFun { _: TaskEvent ->
            Localizer.setLocale(locale)
            Localizer.notifyLocaleChanged(locale)
        }
        task.start()
    }

    /**
     * Returns early when the app is not monetized or consentController is already set. Because
     * consentController is assigned later in this method, a second call does nothing.
     */
    private fun initAdvertising() {
        if (!cc.AppComponents.isMonetized()) return
        info("initAdvertising()")
        val ad: YoAdvertising = YoModel.ad
        if (ad.consentController != null) {
            return
        }
        ad.myTargetAdvertising = advertisingFactory.create("myTarget")
        ad.yandexAdvertising = advertisingFactory.create("yandex")

        YoAdvertisingAccess.primaryAdvertising = advertisingFactory.createPrimary()
        // The primary advertising is the default. It is replaced below when ad.toUseRussianNetwork
        // is true after initToUseRussianNetwork().
        YoAdvertisingAccess.advertising = YoAdvertisingAccess.primaryAdvertising
        ad.initToUseRussianNetwork()
        if (ad.toUseRussianNetwork) {
            // checkNotNull throws IllegalStateException if the factory returned null for
            // "myTarget".
            YoAdvertisingAccess.advertising = checkNotNull(ad.myTargetAdvertising)
        }

        ad.consentController = AdViewFactoryProvider.get().createConsentController(AdConfig.context)

        ad.rewardedVideoOwner = RewardedOwner("YOUR_REWARDED_AD_UNIT_ID")

        ad.interstitialOwner = InterstitialOwner("YOUR_INTERSTITIAL_AD_UNIT_ID")

        ad.nativeSplashOwner =
            NativeSplashAdOwner(AndroidBannerConfig(AdConfig.context), "YOUR_NATIVE_SPLASH_AD_UNIT_ID")
        // The first value access constructs the app-open owner, and that owner then starts
        // loading.
        if (ad.canRequestAds) appOpenAdOwnerFactory.value.load()
    }

    private fun enableDebugMode() {
        app.forecast.TaskFactory.debug = true
        OngoingNotificationService.debug = true
    }

    /**
     * Runs only for debug builds. It switches off verbose logging and remote config cache
     * bypassing, and sets overrideLevel only when an override exists.
     */
    private fun resetDebugFlags() {
        DebugFlags.showDebugInfo = false
        app.logging.Logger.verbose = false
        app.logging.Logger.trace = false
        YoRemoteConfig.DEBUG_NO_CACHE = false
        if (DebugFlags.hasOverride) {
            DebugFlags.overrideLevel = 2
        }
        DebugFlags.strictMode = true
    }

    /**
     * The file repository is always set first and replaced by the SAF repository when landscape
     * storage is initialized. This method runs once when storage setup finishes and again on every
     * major storage change, so the repository follows the current storage state.
     */
    private fun initLandscapeStorage() {
        val model = YoModel
        model.landscapeManager.setDiskRepo(LandscapeFileRepository())
        var mode = "FILES"
        if (YoStorage.landscapeStorage.isInitialized()) {
            model.landscapeManager.setDiskRepo(LandscapeSafRepository())
            mode = "SAF"
        }
        info("AuthorLandscape", "landscape disk repo set to $mode")
    }

    private fun initHostOnCreate() {
        val context = this.context
        // Portrait is the fallback. If resources or their configuration are null, orientation
        // stays portrait, uiMode stays 0, and the problem is recorded.
        orientation = Configuration.ORIENTATION_PORTRAIT
        val resources = context.resources
        if (resources != null) {
            @Suppress("DEPRECATION") val config = resources.configuration
            if (config != null) {
                orientation = config.orientation
                uiMode = resources.configuration.uiMode
            } else {
                Crashlytics.recordException(IllegalStateException("myApplication.getResources().getConfiguration() is null"))
            }
        } else {
            Crashlytics.recordException(IllegalStateException("myApplication.getResources() is null"))
        }

        // Version.RELEASE and releaseChannel were set by initBilling earlier in onCreate. isBeta
        // is true for the BETA channel or any non-release build.
        DebugFlags.isDebug = !Version.RELEASE
        DebugFlags.isBeta = (cc.AppComponents.releaseChannel == cc.ReleaseChannel.BETA) || !Version.RELEASE
        MainFragment.debug = true
        BaseFragment.logEnabled = !DebugFlags.isTest
        FragmentFlags.logEnabled = !DebugFlags.isTest
        LandscapeWindow.logEnabled = DebugFlags.isTest
        WallpaperController.debug = true
        ViewFlags.enabled = true
        il.Flags.enabled = true
        if (DebugFlags.isDebug) {
            resetDebugFlags()
        }
        if (DebugFlags.isBeta) {
            MpLogger.logToString = true
        }

        // Sign-in code obtains activity delegates from geoTrackerFactory and landscapes from
        // LandscapeProvider through these factory objects.
        SignInClientFactory.setActivityDelegateFactory(object : ActivityDelegateFactory() {
            override fun create(activity: Activity): ActivityDelegate {
                return geoTrackerFactory.createActivityDelegate(activity)
            }
        })
        SignInClientFactory.setLandscapeProviderFactory(object : LandscapeProviderFactory() {
            override fun create(landscapeId: String): Landscape? {
                return LandscapeProvider.create(landscapeId)
            }
        })

        SignInClientFactory.setFileProviderAuthority("yo.free.fileprovider")

        if (DebugFlags.isBeta) {
            info("Host", "init: using scoped storage " + LandscapeStorage2.isScopedStorage())
        }
        YoStorage.setLandscapeStorageAccess(LandscapeStorage())

        LandscapeStorage2.fileSystem = AndroidFileSystem(application)
        LandscapeStorage2.documentSystem = AndroidDocumentSystem(application)
        LandscapeStorage2.setStorage(YoStorage.landscapeStorage)
        LandscapeStorage2.permissionPolicy = AndroidPermissionPolicy()
        WeatherUpdater.debug = true
        GeoLocationMonitor.debugEnabled = true
        NotificationGate.setEnabled(DebugFlags.isDebug || DebugFlags.isTest)

        if (DebugFlags.isBeta) {
            enableDebugMode()
        }

        OngoingNotificationService.debug = true

        LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644

        // "en" maps to R.raw.locale_en. Other languages are looked up in
        // OptionsRegistry.localeResources, where a missing key yields null and a non-Int value
        // makes the cast throw ClassCastException.
        LocaleRegistry.setResourceProvider(object : LocaleLoader.ResourceProvider() {
            public override fun getDefaultResId(): Int {
                return R.raw.locale
            }

            public override fun getResId(locale: String): Int? {
                val lang = Localizer.toLanguage(locale)
                if (lang == "en") {
                    return R.raw.locale_en
                }
                return OptionsRegistry.localeResources[lang] as Int?
            }
        })

        val options = AppOptions()

        cc.AppComponents.setOptions(options)
        // addOnce means the landscape storage init runs only on the first finish signal of this
        // task.
        val storageSetupTask = StorageSetupTask()
        storageSetupTask.onFinishSignal.addOnce {
            initLandscapeStorage()
        }
        options.storageSetupTask = storageSetupTask

        // Re-runs the repository choice on each major storage change.
        LandscapeStorageNotifier.onMajorChange.add {
            initLandscapeStorage()
        }
        // Memory figures use integer division by 1048576. For example, a maxMemory of 268435456
        // bytes logs as 256MB.
        val startMessage = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER +
                ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT +
                ", total memory: " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "MB" +
                ", memory consumed: " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB, " +
                "flavor: freePlay"
        // In test mode the start message is built but not logged.
        if (!DebugFlags.isTest) {
            info(startMessage + ", arch: " + System.getProperty("os.arch"))
        }

        SignInClientFactory.setService(geoTrackerFactory.createService())
        val remoteConfigSource = geoTrackerFactory.createRemoteConfigSource()
        YoModel.remoteConfig = YoRemoteConfig(remoteConfigSource)

        // Kept in a field so getLifecycleCallbacks can return it. It stays null if
        // initHostOnCreate was skipped.
        lifecycleCallbacks = LifecycleCallbacks()
        val myApplication = application
        myApplication.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        // Without a dashboard, ongoingNotificationService stays null, which is why callers reach
        // it with ?.
        if (cc.AppComponents.hasDashboard()) {
            dashboardController = DashboardController()
            val notificationManager = OngoingNotificationManager()
            SignInClientFactory.setOngoingNotificationManager(notificationManager)
            ongoingNotificationService = notificationManager
        }

        val applicationBackgroundMonitor = ApplicationBackgroundMonitor()
        applicationBackgroundMonitor.start()
        this.applicationBackgroundMonitor = applicationBackgroundMonitor

        val myApplicationContext = application.applicationContext
        // Seeds the screen state before the receiver is registered, so the first broadcast is
        // compared against the real state.
        screenOn = DeviceUtils.isScreenOn(myApplicationContext)
        if (AppFlags.screenBroadcast) {
            val screenReceiverFilter = IntentFilter()
            screenReceiverFilter.addAction(Intent.ACTION_SCREEN_ON)
            screenReceiverFilter.addAction(Intent.ACTION_SCREEN_OFF)
            // Registered only when AppFlags.screenBroadcast is set. Otherwise onScreenOnEvent and
            // onScreenOffEvent are never dispatched by this object.
            ContextCompat.registerReceiver(
                application,
                screenReceiver,
                screenReceiverFilter,
                ContextCompat.RECEIVER_EXPORTED
            )
        }

        AlarmService.debug = DebugFlags.isDebug

        AlarmStateManager.debug = DebugFlags.isDebug
        // Routes alarm events into analytics through trackEvent.
        AlarmStateManager.eventTracker = { category: String, action: String, label: String ->
            this.trackEvent(
                category,
                action,
                label
            )
        }

        ActivityRegistry.setMainActivityClass(MainActivity::class.java)
        ProviderSetup.setAuthority("yo.free.deskclock.provider")
        // Stops the method trace that onCreate started under the same flag.
        if (startupTraceEnabled) {
            Debug.stopMethodTracing()
        }
        // A non-null name is stored in RuntimeFlags.failedResourceName. onHostLoaded then ignores
        // load errors, and onBackgroundStop skips its startup steps.
        val remainingString = findFailedResourceIcon()
        if (remainingString != null) {
            RuntimeFlags.failedResourceName = remainingString
            info("Host", "init: failedToLoadResources!")
        }
        val pBuilder = Picasso.Builder(application)
        // Errors from building or installing the Picasso singleton are recorded instead of
        // rethrown, so startup continues.
        try {
            Picasso.setSingletonInstance(pBuilder.build())
        } catch (e: ExceptionInInitializerError) {
            Crashlytics.recordException(e)
        } catch (e: NullPointerException) {
            Crashlytics.recordException(e)
        }
        // Time elapsed since startTimeMillis was set in onCreate.
        info("Host.init(), ms=" + (System.currentTimeMillis() - this.startTimeMillis))
    }

    private fun trackEvent(category: String, action: String, label: String) {
        val params = HashMap<String?, String?>()
        params.put("action", action)
        params.put("label", label)
        Analytics.trackEvent(category, params)
    }

    /**
     * Sets process name, flavor, release flag and channel before initHostOnCreate reads them. A
     * billing service is created only when monetized, and it is initialized unless the channel is
     * APPBAZAR or this is a test build.
     */
    private fun initBilling() {
        cc.AppComponents.setProcessName("androidProcess")
        cc.AppComponents.setFlavor(cc.FlavorType.FREE)
        Version.RELEASE = true
        cc.AppComponents.releaseChannel = cc.ReleaseChannel.PLAY_STORE
        val yoModel = YoModel
        yoModel.landscapeManager.setRandomController(AndroidRandomLandscapeController(yoModel.landscapeManager))
        // The landscape server's requests carry the parameters that the app's other server requests carry.
        yo.lib.mp.model.landscape.LandscapeServer.defaultParams = http.RequestParams(linkedMapOf("v" to server.ServerUrl.apiVersion.toString(), "lang" to java.util.Locale.getDefault().language))
        if (cc.AppComponents.isMonetized()) {
            yoModel.billingService = BillingServiceFactory().createBillingService()
            if (cc.AppComponents.releaseChannel !== cc.ReleaseChannel.APPBAZAR && !cc.AppComponents.isTestBuild()) {
                (yoModel.billingService as IAndroidBillingService).initialize(false)
            }
        }
    }

    /**
     * A failed token request is logged as severe, except on test devices where it is ignored.
     */
    private fun logFirebaseToken(task: Task<String>) {
        if (!task.isSuccessful) {
            if (!DeviceUtils.isTestDevice()) {
                severe("Firebase.getInstanceId failed")
            }
            return
        }
        info("Firebase token: " + task.result)
    }

    /**
     * The cast throws ClassCastException if another task type arrives. A load error is rethrown
     * unless a failed resource was already found, in which case the method returns and none of the
     * controllers below start.
     */
    private fun onHostLoaded(task: Task2?) {
        val task = task as HostLoadTask
        if (task.error != null) {
            if (RuntimeFlags.failedResourceName == null) {
                throw IllegalStateException(task.error.toString())
            }
            return
        }
        info("Host.onLoad(), launchCount=" + AppPreferences.launchCount + ", this=" + this)
        Bootstrap.ensure()
        if (hostLoadTraceEnabled) {
            Debug.startMethodTracing(
                "/sdcard/host_start.trace",
                80 * 1024 * 1024
            )
        }
        System.currentTimeMillis()

        TimeUtils.setMode(TimeOptions.mode)

        // A changed remote count invalidates the last remote config download attempt
        val remoteCount = AppFlags.getRemoteCount()
        val oldRemoteCount = AppPreferences.getRemoteCount()
        // A remote count of -1 is ignored. For example, with a stored 3 and a remote 4, the 4 is
        // saved and the download timestamp is reset. With a stored -1 and a remote 4, only the 4
        // is saved.
        if (remoteCount != -1 && remoteCount != oldRemoteCount) {
            AppPreferences.setRemoteCount(remoteCount)
            if (oldRemoteCount != -1) {
                YoRemoteConfig.Companion.resetLastDownloadAttemptTimestamp()
            }
        }

        if (DebugFlags.isDebug) {
            PushInitializer.init(application)
        }

        // The token is requested only in debug builds and never on the HUAWEI channel.
        if (DebugFlags.isDebug && cc.AppComponents.releaseChannel !== cc.ReleaseChannel.HUAWEI) {
            FirebaseMessaging.getInstance()
                .token.addOnCompleteListener { task: Task<String> ->
                    logFirebaseToken(
                        task
                    )
                }
        }
        // Failures while reading the license state are recorded and do not stop loading.
        try {
            Analytics.setUserProperty(
                "subscription_powered",
                PathUtils.fromBoolean(
                    YoModel.licenseManager.isSubscriptionPowered
                )
            )
        } catch (t: Exception) {
            Crashlytics.recordException(t)
        }
        val isNativeCrashDevice = false
        info("isNativeCrashDevice=$isNativeCrashDevice")
        s8.Flags.enabled = true

        LandscapeInfoCollection.get("com.yowindow.station").manifest.coverId = "station_promo_512"
        LandscapeInfoCollection.get("com.yowindow.ocean").manifest.coverId = "ocean_promo_512"
        val launchController = TestButton()
        launchController.start()
        this.launchController = launchController

        val locationManager = model.locationManager

        filesPurgeController = FilesPurgeController()
        val yoModel = YoModel

        // Listeners are attached before saveWatcher.start so the first save events are not missed.
        yoModel.options.onChange.addListener(this.optionsSaveListener)
        yoModel.saveWatcher.onOptionsSaveFinish.addListener(this.optionsFinishListener)
        yoModel.saveWatcher.start()

        val locationServiceId = DebugOptions2.locationServiceId
        // Uses the same rule as optionsSaveListener, so that listener rebuilds the monitor only
        // when the effective id later changes.
        this.geoLocationServiceId = locationServiceId ?: GeoLocationMonitor.providerName
        val monitorFactory = this.geoTrackerFactory
        val monitor = monitorFactory.createLocationMonitor(this.application, this.geoLocationServiceId)
        locationManager.geoLocation.setMonitor(monitor)

        // The && chain short-circuits, so areNotificationsEnabled is queried only when
        // notifications are available and the temperature notification is enabled.
        val isNotificationDisplayed = xc.NotificationOptions.isAvailable() &&
                xc.NotificationOptions.temperature.isEnabled &&
                NotificationManagerCompat.from(RuntimeFlags.instance.context).areNotificationsEnabled()
        val params = HashMap<String?, String?>()
        params.put("displayed", PathUtils.fromBoolean(isNotificationDisplayed))
        Analytics.trackEvent("temperature_notification", params)

        locationManager.selectLocation("#home", true)

        weatherDownloadWorksController = WeatherDownloadWorksController()

        // YoModel.start runs before the license manager gets its billing model and before
        // model.onStart.
        YoModel.start()

        if (cc.AppComponents.isMonetized()) {
            YoModel.licenseManager.billingModel = YoModel.billingModel
        }
        model.onStart()

        if (DebugFlags.isTest) {
            runDebugCheck()
        }

        this.widgetSelectionController = WidgetSelectionController()
        // This first access creates the foreground monitor.
        foregroundMonitor.start()

        val widgetUpdateController = WidgetUpdateController()
        widgetUpdateController.start()
        this.widgetUpdateController = widgetUpdateController

        val homeScreenController = DebugDialogHost(this.application)
        // With workers enabled, the controller is created but never started, although the field is
        // still assigned.
        if (!PlatformFlags.useWorkers) {
            homeScreenController.start()
        }
        this.homeScreenController = homeScreenController

        alarmController = AlarmController()

        rainNotificationController = RainNotificationController(application)
        // With workers enabled, rain checks move to a scheduled worker and temperature leaps
        // cancel the unique work "temperature_change_check". Otherwise both in-process controllers
        // start.
        if (PlatformFlags.useWorkers) {
            RainWeatherUpdateWorker.schedule(this.application)
        } else {
            rainNotificationController.start()
        }

        temperatureLeapNotificationController = TemperatureLeapNotificationController(application)
        if (PlatformFlags.useWorkers) {
            WorkManager.getInstance(application)
                .cancelUniqueWork("temperature_change_check")
        } else {
            temperatureLeapNotificationController.start()
        }

        promoController = PromoController()
        if (!AppFlags.isPromoDisabled()) {
            promoController.start()
        }

        // Posting defers the notification and weather-download startup to a later main-thread
        // turn, after onHostLoaded has returned.
        Platform.mainThread.post { onBackgroundStop() }
        if (hostLoadTraceEnabled) {
            Debug.stopMethodTracing()
        }

        // Advertising starts last, after the model, billing model and controllers are in place.
        initAdvertising()
    }

    /**
     * Skipped when a failed resource was found at startup.
     */
    private fun onBackgroundStop() {
        val failedResource = RuntimeFlags.failedResourceName
        if (failedResource != null) {
            return
        }
        ongoingNotificationService?.onHostStart()
        weatherDownloadWorksController.start()
    }

    /**
     * The listener is attached only when the timer is first created. reset followed by start on
     * every call restarts the countdown, so a series of saves delays the purge until the last one.
     */
    private fun startPurgeTimer() {
        var timer = purgeTimer
        if (timer == null) {
            timer = RsTimer(20000L, 1)
            purgeTimer = timer
            timer.onTick.addListener(object : EventListener<RsTimer> {
                override fun onEvent(value: RsTimer) {
                    val controller = getFilesPurgeController()
                    controller.purge()
                }
            })
        }
        timer.reset()
        timer.start()
    }

    val lastRemoteConfigAttemptTimestamp: Long
        get() = lastAttemptTime

    /**
     * For example, counts going 0→1 dispatch, 1→2 and 2→1 do not, and 1→0 dispatches. Calls must
     * be paired with endCount for isActive to read correctly.
     */
    fun beginCount() {
        activeCount++
        if (activeCount == 1) {
            onCountChangedEvent.dispatch()
        }
    }

    /**
     * Only flips the flag and dispatches no event. setPaused is the counterpart.
     */
    fun clearPaused() {
        if (!paused) {
            return
        }
        paused = false
    }

    /**
     * success records the current time as the last remote config attempt before the count drops.
     */
    fun endCount(success: Boolean) {
        if (success) {
            lastAttemptTime = TimeUtils.now()
        }
        activeCount--
        if (activeCount == 0) {
            onCountChangedEvent.dispatch()
        }
    }

    fun addOrientationListener(listener: OrientationListener) {
        listeners.add(listener)
    }

    /**
     * Must run before the load task finishes, because onHostLoaded reads model.
     */
    fun init(host: HostModel) {
        info("Host.init(), model=$host")
        model = host
        info("Host.init(), myModel=$model, this=$this")
    }

    val isActive: Boolean
        get() = activeCount != 0

    /**
     * Runs in order: analytics and crash reporting are installed before anything can report,
     * initBilling sets flags that initHostOnCreate reads, and a NaN check failure stops the setup
     * while keeping the exception for getInitException.
     */
    fun onCreate(application: YoWindowApplication) {
        initialized = true
        ourInstance = this
        this.application = application
        DebugFlags.isTest = false
        analytics = geoTrackerFactory.createAnalytics()
        Analytics.install(analytics)
        crashlytics = geoTrackerFactory.createCrashlytics()
        Crashlytics.install(crashlytics)
        RuntimeFlags.init("yo.app.free", application)
        initBilling()

        this.startTimeMillis = System.currentTimeMillis()
        if (startupTraceEnabled) {
            Debug.startMethodTracing(
                "/sdcard/host_start.trace",
                80 * 1024 * 1024
            )
        }

        // Starts the download only when it is due.
        RuConfigDownloadWorker.downloadIfDue()

        this.initException = checkFloatNaN()
        if (initException == null) {
            initHostOnCreate()
        }
    }

    val isInitialized2: Boolean
        get() = initialized

    /**
     * False before the first loadHost call, as well as while the task is running.
     */
    val isLoadTaskFinished: Boolean
        get() {
            val q = hostLoadTask
            return q != null && q.isFinished
        }

    fun isPaused(): Boolean {
        return paused
    }

    fun removeOrientationListener(listener: OrientationListener) {
        listeners.remove(listener)
    }

    fun load(readyAction: platform.RunnableCallback) = loadHost(readyAction)

    /**
     * The task is created once, and its finish always runs onHostLoaded. When it is already
     * finished, readyAction runs synchronously before returning. Otherwise readyAction is queued
     * once on the finish signal, and start is called only if the task has not started, so repeated
     * calls never restart it.
     */
    fun loadHost(readyAction: geometry.Task2?): HostLoadTask {
        Bootstrap.ensure()
        var task = hostLoadTask
        if (task == null) {
            task = HostLoadTask()
            hostLoadTask = task
            task.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    onHostLoaded(event.task)
                }
            }
            task.start()
        }
        if (task.isFinished) {
            readyAction?.run()
            return task
        }
        if (readyAction != null) {
            task.onFinishSignal.addOnce {
                readyAction.run()
            }
        }
        if (!task.isStarted) {
            task.start()
        }
        return task
    }

    /**
     * Handles three independent changes: locale, orientation and night mode. Each acts only when
     * the new value differs from the stored one.
     */
    fun onConfigChanged(newConfig: Configuration) {
        info("Host", "onConfigurationChanged")

        val locale = newConfig.locale
        val locale2 =
            Localizer.formatLocale(locale.language, locale.country)
        // Compares formatted locale strings, so applyLocale runs only when the formatted result
        // differs from the current Localizer locale.
        if (Localizer.getLocale() != locale2) {
            applyLocale(locale2)
        }

        val orientation = newConfig.orientation
        val isOrientationChanged =
            orientation != this.orientation
        if (isOrientationChanged) {
            this.orientation = orientation
            for (listener in listeners) {
                // Listeners receive true only for ORIENTATION_PORTRAIT. Landscape or undefined
                // orientation gives false.
                listener.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            }
        }

        val isInitNightMode =
            (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val isNightMode = NightMode.isNightMode(newConfig)
        // Compares the night bits of the stored uiMode with the new configuration. On a change it
        // stores the new uiMode, so the next comparison uses it, and then notifies the foreground
        // monitor and onConfigChangedEvent. Only night mode changes dispatch onConfigChangedEvent.
        if (isInitNightMode != isNightMode) {
            info(
                "Host",
                "nightModeChanged: " + !isInitNightMode
            )
            uiMode = newConfig.uiMode
            val foregroundMonitor = foregroundMonitor
            foregroundMonitor.onUiModeChanged()
            onConfigChangedEvent.dispatch()
        }
    }

    /**
     * Returns the name of the first bundled resource that fails to load, or null if all load.
     */
    private fun findFailedResourceIcon(): String? {
        // iconId names the resource being tried, so an exception reports that one. For example, an
        // exception while loading the weather icon returns "weatherIcon". The temperature drawable
        // is checked after the try.
        var iconId = "settings"
        var temperatureIcon: Drawable? = null
        try {
            val settingsIcon = ContextCompat.getDrawable(context, R.drawable.ic_settings_grey600_24dp)
            if (settingsIcon == null) {
                return iconId
            }
            iconId = "ic_yowindow"
            if (ContextCompat.getDrawable(context, AppIcons.appIcon) == null) {
                return iconId
            }
            iconId = "weatherIcon"
            if (ContextCompat.getDrawable(context, AppIcons.weatherIcon) == null) {
                return iconId
            }
            iconId = "temperatureIcon"
            temperatureIcon = ContextCompat.getDrawable(context, R.drawable.t0)
        } catch (t: Exception) {
            return iconId
        }
        if (temperatureIcon == null) {
            return "temperatureIcon"
        }
        val context = this.context
        // getIdentifier returns 0 when no raw resource with that name exists, and that case is
        // reported as "uiAtlas".
        val uiAtlasResId = context.resources.getIdentifier("xhdpi_ui_bin", "raw", context.packageName)
        if (uiAtlasResId == 0) {
            return "uiAtlas"
        }
        return null
    }

    // Verifies that the runtime handles float NaN correctly
    private fun checkFloatNaN(): Exception? {
        if (!Float.NaN.isNaN()) {
            return RuntimeException("NaN test failed")
        }
        return null
    }

    fun setPaused() {
        if (paused) {
            return
        }
        paused = true
    }

    /**
     * Called only from onHostLoaded when DebugFlags.isTest is set.
     */
    private fun runDebugCheck() {
        loadDebugModel()
    }

    private fun loadDebugModel() {
        val model = YoModel
    }

    private fun createForegroundMonitor(): ForegroundMonitor {
        return ForegroundMonitor(application)
    }

    /**
     * These getters read lateinit fields assigned in onHostLoaded, so calling them before the host
     * loads throws UninitializedPropertyAccessException.
     */
    fun getAlarmController(): AlarmController {
        return this.alarmController
    }

    fun getFilesPurgeController(): FilesPurgeController {
        return filesPurgeController
    }

    val onCountChanged: EventQueue
        get() = onCountChangedEvent

    fun getInitException(): Exception? {
        return initException
    }

    fun getRainNotificationController(): RainNotificationController {
        return rainNotificationController
    }

    fun getTemperatureLeapNotificationController(): TemperatureLeapNotificationController {
        return temperatureLeapNotificationController
    }

    val foregroundMonitor: ForegroundMonitor
        get() = foregroundMonitorLazy.value

    /**
     * Null before initHostOnCreate runs, or if it was skipped because of an init exception.
     */
    fun getLifecycleCallbacks(): LifecycleCallbacks? {
        return lifecycleCallbacks
    }

    fun getWidgetSelectionController(): WidgetSelectionController {
        return this.widgetSelectionController
    }

    private fun createAppOpenAdOwner(): AppOpenAdOwner {
        return AppOpenAdOwner()
    }

    interface OrientationListener {
        fun onOrientationChanged(isPortrait: Boolean)
    }

    /** Tells analytics which screen is shown. */
    val screenTracker = app.reporting.ScreenTracker()

    /** The UI atlas, once the preload has loaded it. */
    fun getUiAtlas(): rs.lib.mp.pixi.TextureAtlas = geometry.DebugFlags.getRoot().getAtlas()

    /**
     * Returns at once, and the job runs in a later main-thread turn.
     */
    fun runOnMainThread(job: geometry.Task2) {
        Platform.mainThread.post(job)
    }
}
