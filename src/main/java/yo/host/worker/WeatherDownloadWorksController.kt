/*
 * Decides which background weather downloads should exist and brings WorkManager in line with that
 * set. start runs validateWorks once and then subscribes to changes in the ongoing notification,
 * wallpaper, widgets, remote config and options, and each change reruns validateWorks.
 * validateWorks builds the wanted works keyed by location and request id, cancels every unfinished
 * tagged work outside that set and, when a debug flag allows it, enqueues the wanted ones. Each
 * pass also recomputes the home and forecast flags exposed through the getters. The remote config
 * listener can clear backgroundAllowed, which reduces every pass to cancelling.
 */
package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.location.LocationIds as LocationIdUtil
import app.location.LocationInfoCache as LocationStore
import app.reporting.Crashlytics as CrashReporter
import config.AppFlags
import java.util.UUID
import oc.AppHost
import rs.core.event.EventListener
import rs.core.log
import xc.AlertsFeature
import yo.lib.mp.model.YoModel
import z7.DebugFlags

class WeatherDownloadWorksController {
    /**
     * Reflects the last validateWorks pass; it stays false until start has run one.
     */
    val isForecastActive: Boolean
        get() {
            return forecastActive
        }


    val isHomeActive: Boolean
        get() {
            return homeActive
        }


    /**
     * validateWorks runs before any listener is registered, so the first pass uses the state at
     * start time.
     */
    fun start() {
        log("WeatherDownloadWorksController.start()")
        validateWorks()

        // when ongoing notification switched on or off
        AppHost.ongoingNotificationService?.stateEvent?.let { it.listen(ongoingNotificationListener) }
        // wallpaper is being installed (available) or uninstalled (unavailable)
        AppHost.onCountChanged.addCallback(wallpaperListener)
        // widget added or removed
        AppHost.model.widgetStore().widgetsChanged.addCallback(widgetListener)
        YoModel.remoteConfig.onChange.addCallback(remoteConfigListener)

        YoModel.options.onChange.listen(optionsListener)
    }

    private fun validateWorks() {
        val workManager = WorkManager.getInstance(AppHost.context)
        val locationManager = AppHost.model.locationManager
        // Queried once per pass; the same future also supplies the list checked in the cancel loop
        // below.
        val workInfosGetter = workManager.getWorkInfosByTag("weather_download")

        // background download not allowed, cancel the unfinished works
        if (!backgroundAllowed) {
            // get() blocks the calling thread until WorkManager answers.
            val workInfos = workInfosGetter.get()
            for (workInfo in workInfos) {
                if (!workInfo.state.isFinished) {
                    workManager.cancelWorkById(workInfo.id)
                }
            }
            return
        }

        val model = AppHost.model
        // Keys take the form "abstractId/requestId", the same string WorkKey.toKey builds, e.g.
        // "#home/current", so each location and request pair has one entry.
        val keepWork = HashMap<String, WorkKey>()


        val ongoingNotification = AppHost.ongoingNotificationService
        val haveOngoingNotification = ongoingNotification?.isServiceRunning == true
        log("WeatherDownloadWorksController.validateWorks(), haveOngoingNotification=" + haveOngoingNotification)
        val isWallpaperInstalled = AppHost.isActive
        val isAlertsOn = AlertsFeature.feature.isEnabled() && !AppFlags.isTestMode()
        // Both flags are reset on each pass so that a source that has gone away no longer keeps
        // them true.
        homeActive = false
        forecastActive = false
        if (haveOngoingNotification || isWallpaperInstalled || isAlertsOn) {
            // Wallpaper takes precedence over the ongoing notification, which takes precedence
            // over alerts, when choosing the client item.
            val clientItem =
                if (isWallpaperInstalled) "wallpaper" else if (haveOngoingNotification) "notification" else "alertsNotification"
            // keep home current download go
            homeActive = true
            val argument = WorkKey("#home", "current", clientItem)
            keepWork[argument.toKey()] = argument

            if (AlertsFeature.isForecastAllowed()) {
                forecastActive = true
                val argument = WorkKey("#home", "forecast", clientItem)
                keepWork[argument.toKey()] = argument
            }
        }

        val widgets = model.widgetStore().all
        for (widget in widgets) {
            val isHomeWidget = widget.locationId == "#home"
            // A widget showing #home marks home active even when no notification, wallpaper or
            // alert needs it.
            if (isHomeWidget) {
                homeActive = true
            }
            // The !! throws if the widget's location id has no abstract form.
            val abstractId = LocationIdUtil.toAbstractId(widget.locationId)!!
            val currentKey = "$abstractId/current"
            // An entry already present keeps its client item; a widget only adds a key that is
            // missing.
            keepWork[currentKey] = keepWork[currentKey] ?: WorkKey(abstractId, "current", "widget")
            val type = widget.widgetType
            // Widget types 3 and 6 also keep a forecast work for their location.
            if (type == 3 || type == 6) {
                if (isHomeWidget) {
                    forecastActive = true
                }
                val forecastKey = "$abstractId/forecast"
                keepWork[forecastKey] = keepWork[forecastKey] ?: WorkKey(abstractId, "forecast", "widget")
            }
        }

        val keepWorkIds = HashSet<UUID>()
        // Collects the ids of every work, in any state, under each wanted unique name, so those
        // works escape cancellation.
        for (argument in keepWork.values) {
            val keepWorkInfosGetter =
                workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.uniqueName(argument.getAbstractLocationId(), argument.getRequestId()))
            val keepWorkInfos = keepWorkInfosGetter.get()
            for (workInfo in keepWorkInfos) {
                keepWorkIds.add(workInfo.id)
            }
        }

        val infos = workInfosGetter.get()
        for (workInfo in infos) {
            // Finished works are left alone; only unfinished ones outside the keep set are
            // cancelled.
            if (!keepWorkIds.contains(workInfo.id) && !workInfo.state.isFinished) {
                workManager.cancelWorkById(workInfo.id)
                log("work cancelled " + workInfo)
            }
        }

        val isDebug = DebugFlags.backgroundDownloadEnabled
        // Without this flag a pass only cancels works and never enqueues new ones.
        if (isDebug) {
            val keys = keepWork.values
            for (key in keys) {
                val info = LocationStore.findInfo(locationManager.resolveId(key.getAbstractLocationId()))
                // Missing info is reported and skipped, so no work is scheduled that the worker
                // would cancel on its first run.
                if (info == null) {
                    CrashReporter.setStringKey("locationId", key.getAbstractLocationId())
                    CrashReporter.setStringKey("clientItem", key.getClientItem())
                    CrashReporter.setStringKey("requestId", key.getRequestId())
                    CrashReporter.recordException(IllegalStateException("info not found, background download skipped"))
                    continue
                }
                WeatherDownloadWorker.enqueue(key.getAbstractLocationId(), key.getRequestId(), key.getClientItem())
            }
        }
    }

    private val ongoingNotificationListener = object : EventListener<Any?> {
        override fun onEvent(data: Any?) {
            val ongoingNotification = AppHost.ongoingNotificationService
            log("WeatherDownloadWorksController.onOngoingNotificationSwitch(), b=" + ongoingNotification?.isServiceRunning)
            validateWorks()
        }
    }

    /**
     * Holds the arguments of one wanted work; toKey gives the part of the unique name that follows
     * its "weather_download:" prefix.
     */
    private class WorkKey(
        private val abstractLocationId: String,
        private val requestId: String,
        private val clientItem: String
    ) {
        fun getAbstractLocationId(): String {
            return abstractLocationId
        }

        fun getClientItem(): String {
            return clientItem
        }

        fun getRequestId(): String {
            return requestId
        }

        fun toKey(): String {
            return abstractLocationId + "/" + requestId
        }
    }

    private val wallpaperListener: () -> Unit = {
        log("onWallpaperInstalledSwitch(), b=" + AppHost.isActive)
        validateWorks()
    }

    private val widgetListener: () -> Unit = {
        log("onWidgetInfosChange()")
        validateWorks()
    }

    private val remoteConfigListener: () -> Unit = {
        backgroundAllowed = !(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() &&
                YoModel.remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed"))
        validateWorks()
    }

    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(data: Any?) {
            validateWorks()
        }
    }
    private var homeActive: Boolean = false
    private var forecastActive: Boolean = false
    /**
     * Starts true, and only the remote config listener changes it.
     */
    private var backgroundAllowed: Boolean = true
}
