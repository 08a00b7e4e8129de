/*
 * Holds the app-wide model singleton: shared managers, repositories, billing and debug state, with
 * the root option tree registered when the object is first touched. LoadTask collects the startup
 * loads (locations, landscapes, locale, options, remote config) into one composite task. When that
 * task finishes it notifies components, installs networking and tells the landscape manager, then
 * clears loadTask. buildAsyncAccess lets callers wait on that load, and start() launches the
 * services and hooks location selection.
 */
package yo.lib.mp.model

import billing.BillingService
import components.AppComponents
import app.forecast.DebugWeather
import app.localization.Localizer
import app.location.LocationManager
import app.location.LocationManagerLoadTask
import app.location.LocationInfoCache as LocationStore
import app.preferences.PreferenceHelpersKt
import geometry.DebugFlags
import rs.core.log
import rs.core.task.CallbackTask
import rs.core.task.CompositeTask
import rs.core.task.TaskDependency
import rs.core.task.TaskEvent
import yo.core.options.OptionGroup
import yo.core.options.OptionsManager
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.options.BillingOptions
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.LicenseOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.radar.YoRadar

object YoModel {
    const val CURRENT_WEATHER_PRELOAD_TIMEOUT = 2000L
    @JvmStatic
    val settings: PreferenceHelpersKt
        get() = AppComponents.preferences()
    val locationManager: LocationManager
        get() = AppComponents.locationManager
    val options: OptionsManager
        get() = AppComponents.options()
    /**
     * Non-null only until the startup load finishes; doAfterFinish resets it to null, so later
     * buildAsyncAccess calls pass null to addOrNot.
     */
    var loadTask: LoadTask? = LoadTask()
    val landscapeManager = LandscapeManager()
    val licenseManager = LicenseManager()
    val showcaseRepo: LandscapeShowcaseRepository =
        LandscapeShowcaseRepository()
    val appdataRepo = AppdataRepository()
    val saveWatcher = YoModelSaveWatcher()
    @JvmField
    val billingModel = BillingModel()
    val radar = YoRadar()
    @JvmField
    val ad = YoAdvertising()
    @JvmField
    var debugWeather: DebugWeather = DebugWeather()
    @JvmField
    var debugSeasonId: String? = null
    var haveRemoteConfig = false
    lateinit var remoteConfig: YoRemoteConfig

    /**
     * The field is written first, then the value must be non-null and no controller may exist yet.
     * A second assignment therefore fails check with IllegalStateException, so a service gets
     * exactly one BillingController.
     */
    var billingService: BillingService? = null
        set(value) {
            field = value
            checkNotNull(value)
            check(billingController == null)
            billingController = BillingController(value)
        }
    var billingController: BillingController? = null

    init {
        // Registers the option groups under one root, in this order, on first access to YoModel.
        val rootOptions: OptionGroup = OptionsManager.create()
        rootOptions.apply {
            addChild(UserWeatherOptions)
            addChild(LicenseOptions)
            addChild(UiOptions)
            addChild(SoundOptions)
            addChild(GameOptions)
            addChild(EggHuntOptions)
            addChild(BillingOptions)
            addChild(DebugOptions)
        }
    }

    @JvmStatic
    fun buildAsyncAccess(): TaskDependency {
        val composite = CompositeTask()
        composite.addOrNot(loadTask)
        return TaskDependency(composite)
    }

    @JvmStatic
    fun start() {
        AppComponents.start()
        billingController?.start()
        val licenseManager = licenseManager
        licenseManager.start()
        // remoteConfig is lateinit, so reading it unassigned would throw; the check skips starting
        // it in that case.
        if (this::remoteConfig.isInitialized) {
            remoteConfig.start()
        }
        // On each location selection, looks up its cached info and adds the "#global" tag when its
        // landscape differs from the default landscape id.
        locationManager.onSelected.listen { id ->
            val location = locationManager.getLocation(id)
            val locationInfo = LocationStore.getLocationInfo(location)
            // Locations without the default landscape are tagged as global
            if (locationInfo.getLandscapeId() != landscapeManager.defaultLandscapeId) {
                locationInfo.addTag("#global")
            }
        }
        landscapeManager.start()
    }

    /**
     * Throws IllegalStateException when billingService was never assigned, since only its setter
     * creates the controller.
     */
    fun requireBillingController(): BillingController {
        return billingController ?: throw IllegalStateException("Required value was null.")
    }

    class LoadTask : CompositeTask() {
        /**
         * Each flag decides whether doInit adds that load step, so flags must be changed before
         * the task initializes.
         */
        var isOptions = true
        var isLocale = true
        var isLandscapes = true
        var isLocations = true
        var isRemoteConfig = true

        override fun doInit() {
            log("LoadTask.doInit()")
            // The startup load cannot be cancelled once it has begun.
            isCancellable = false
            if (DebugFlags.isDebugBuild) {
                // Debug builds only: gives the license manager the shared billing model.
                licenseManager.billingModel = billingModel
            }
            val successive =
                CallbackTask { log("launchCount=" + YoModel.settings.get("launchCount")) }
            // Logs the stored launch count as a separate step named "successive", added with false
            // where the later loads pass true.
            add(successive, false, "successive")
            if (isLocations) {
                // Reuses the location manager's existing load task if it has one, otherwise
                // creates a new one.
                addOrNot(locationManager.getLoadTask() ?: LocationManagerLoadTask(locationManager), true)
            }
            if (isLandscapes) {
                addOrNot(landscapeManager.getLoadTask())
            }
            if (isLocale) {
                addOrNot(Localizer.locale, true)
            }
            if (isOptions) {
                addOrNot(options.loader)
            }
            if (isRemoteConfig) {
                // Loads remote config with the XML defaults provided by YoModelHelper.
                val configTask = RemoteConfigLoadTask(YoModelHelper.remoteConfigDefaultsXmlLocator)
                add(configTask, true)
            }
        }

        /**
         * Drops the finished task so the singleton no longer holds it.
         */
        override fun doAfterFinish() {
            loadTask = null
        }

        override fun doFinish(e: TaskEvent) {
            // Networking is installed only after components report loaded, and landscapes are
            // notified last.
            AppComponents.onLoaded()
            YoModelHelper.initNetworking()
            landscapeManager.afterYoModelLoaded()
        }
    }
}
