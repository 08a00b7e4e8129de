/*
 * Decides whether the ongoing notification runs as a foreground service, as the dashboard
 * controller alone, or not at all, and starts or stops it to match. Every public callback except
 * the logging-only weather one ends in updateServiceState, with a foreground flag and a reason
 * string. That method combines several gates into isStarting and decides whether a service launch
 * is allowed on this API level. It then adjusts an already started service, launches one, runs the
 * controller standalone, or waits for AppHost.loadHost and retries. serviceStarted records
 * requested starts, while serviceRunning holds the last published state, and each change of it
 * fires stateEvent.
 */
package yo.host.service

import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import app.logging.Logger as Log
import common.ServiceGuard
import common.ServiceHolder
import config.FeatureFlags
import geometry.DebugFlags
import app.service.ForegroundServiceUtils
import oc.AppHost
import lifecycle.ActivityStartListener
import app.reporting.Crashlytics as CrashReporter
import rs.core.event.EventSignal
import rs.core.p
import rs.core.severe
import rs.core.task.CompositeTask
import geometry.ContextHolder
import settings.AppFlags
import app.weather.CurrentWeather
import app.weather.WeatherRequest
import yo.lib.mp.model.YoModel

/**
 * Decides when the ongoing notification service should run.
 */
class OngoingNotificationManager : ActivityStartListener() {
    /**
     * Dispatched with null from updateServiceState each time serviceRunning flips.
     */
    val stateEvent = EventSignal()

    /**
     * Set just before the start intent goes out and cleared by stopService or a caught start
     * failure; while true, updateServiceState routes through applyServiceState.
     */
    private var serviceStarted = false
    /**
     * The last isStarting value published through stateEvent; also cleared on a caught start
     * failure.
     */
    private var serviceRunning = false

    /**
     * Only ever set to true in this class; once set, the API 34 and later branch of
     * canLaunchService stays false.
     */
    private var startFailed = false

    fun onWeatherDownloadWorkerSuccess() {
        p("onWeatherDownloadWorkerSuccess()")
    }

    fun onOptionsUpdated() {
        onOptionsChanged()
    }

    /**
     * When options changed.
     */
    fun onOptionsChanged() {
        // Option changes count as foreground, so on API 31 to 33 they may launch the service
        // directly.
        updateServiceState(true, "options")
    }

    fun onServiceStartFailed() {
        startFailed = true
        // Passes inForeground false, so on API 31 and later a service that is not already started
        // is not relaunched and the controller runs standalone instead.
        updateServiceState(false, REASON_SERVICE_START_FAILED_UNEXPECTEDLY)
    }

    fun onPermissionGranted() {
        updateServiceState(true, REASON_PERMISSION)
    }

    /** The notification permission was answered: the service follows the answer. */
    fun update() {
        // Uses the same reason and foreground flag as onPermissionGranted, so both behave
        // identically.
        updateServiceState(true, REASON_PERMISSION)
    }

    /**
     * When an activity starts.
     */
    override fun onActivityStart() {
        p("OngoingNotifications", "onActivityStart()")
        // The state update waits until the cache load finishes, or runs at once when the
        // controller is not running.
        loadWeatherFromCache {
            updateServiceState(true, REASON_ACTIVITY)
        }
    }

    /**
     * Loads cached weather before calling [onLoad]; calls it right away when the controller is not running.
     */
    private fun loadWeatherFromCache(onLoad: () -> Unit) {
        p("loadWeatherFromCache()")
        // Throws IllegalStateException when the host has no dashboard controller yet;
        // updateServiceState and updateStandalone do the same.
        val controller = AppHost.dashboardController ?: throw IllegalStateException("Required value was null.".toString())
        if (!controller.isRunning) {
            onLoad()
            return
        }
        val locationController = controller.locationHolder.locationController
        val cacheTask = CurrentWeather.CacheLoadTask(locationController.loader.currentWeatherService)
        val task = CompositeTask()
        task.add(cacheTask)
        // The forecast load is added only when the weather feature flag is on; otherwise only the
        // current weather cache is loaded.
        if (FeatureFlags.isWeatherEnabled()) {
            val weatherRequestTask = WeatherRequest.LoadTask(
                locationController.loader.forecast
            )
            task.add(weatherRequestTask)
        }
        // The callback is assigned before start() so it is in place when the composite task
        // finishes.
        task.onFinishCallbackFun = {
            p("Weather loaded from cache")
            onLoad()
        }
        task.start()
    }

    private fun startService() {
        // serviceStarted is set before the start attempt, so a second call is a no-op unless a
        // caught boot or alarm failure has cleared it.
        if (serviceStarted) return
        serviceStarted = true

        val appContext = ContextHolder.context
        // The flag stays true here even though no intent is sent, so later updates still go
        // through applyServiceState.
        if (OngoingNotificationService.isRunning) {
            p("OngoingNotifications", "OngoingNotificationService is already running")
            return
        }

        val intent = Intent(appContext, OngoingNotificationService::class.java)
        // ContextCompat uses startForegroundService on API 26 and later and startService below.
        ContextCompat.startForegroundService(appContext, intent)
    }

    private fun startServiceForReason(reason: String) {
        val context = ContextHolder.context
        val appContext = context
        val isBootOrAlarm = reason == REASON_BOOT || reason == REASON_ALARM
        // From API 31, starting a foreground service from the background can throw an
        // IllegalStateException subclass, so only boot and alarm starts on those levels are
        // wrapped.
        if (Build.VERSION.SDK_INT >= 31 && isBootOrAlarm) {
            Log.i("OngoingNotifications", "starting service, bootOrAlarm")
            try {
                startService()
                if (reason == REASON_ALARM) {
                    // A successful start from an alarm is reported as a non-fatal exception so it
                    // shows up in crash reporting.
                    CrashReporter.recordException(RuntimeException("Successfully started service from alarm"))
                }
            } catch (t: IllegalStateException) {
                severe(t)
                // An alarm failure is only reported; only a boot failure that
                // isForegroundStartNotAllowed recognises schedules the one-second retry alarm, so
                // a failing alarm does not schedule another.
                if (reason == REASON_ALARM) {
                    CrashReporter.recordException(RuntimeException("Problem starting service from alarm"))
                } else {
                    CrashReporter.recordException(t)
                    if (ForegroundServiceUtils.isForegroundStartNotAllowed(t)) {
                        OngoingNotificationServiceReceiver.scheduleAlarm(appContext)
                    }
                }
                // Clearing both flags makes the next updateServiceState take the launch path again
                // instead of applyServiceState.
                serviceStarted = false
                serviceRunning = false
            }
        } else {
            Log.i("OngoingNotifications", "starting service, regular")
            startService()
        }
    }

    /**
     * Stop foreground service.
     */
    private fun stopService() {
        Log.d("stopping service")
        // Does nothing unless a start was requested, so repeated stop calls send one stopService
        // at most.
        if (!serviceStarted) return
        serviceStarted = false
        val appContext = ContextHolder.context
        val intent = Intent(appContext, OngoingNotificationService::class.java)
        appContext.stopService(intent)
    }

    /**
     * Decides whether the notification should be shown and runs either the service or the standalone controller.
     */
    private fun updateServiceState(inForeground: Boolean, reason: String) {
        val controller = AppHost.dashboardController ?: throw IllegalStateException("Required value was null.".toString())
        // Each gate is checked only while the previous ones passed: a blocked ServiceGuard gives
        // false regardless of options, permissions or flags.
        var canDisplayNotification = !ServiceGuard.blocked
        // Before options are loaded, the options flag is not consulted and this gate passes.
        if (canDisplayNotification && YoModel.options.isLoaded) {
            val optionsIsOn = FeatureFlags.isServiceEnabled()
            canDisplayNotification = optionsIsOn
        }
        if (canDisplayNotification) {
            // Display stays possible only when ServiceHolder has no instance.
            canDisplayNotification = ServiceHolder.instance == null
        }
        if (canDisplayNotification) {
            val isNotificationEnabledInDebug = app.system.DebugFlags.areNotificationsEnabled(ContextHolder.context)
            canDisplayNotification = isNotificationEnabledInDebug
        }
        if (canDisplayNotification) {
            canDisplayNotification = AppFlags.notificationsEnabled
        }
        val isStarting = canDisplayNotification
        val sdkInt = Build.VERSION.SDK_INT
        p(
            "OngoingNotifications",
            "updateServiceState: reason=$reason, isStarting=$isStarting, optionsLoaded=${YoModel.options.isLoaded}, isLastServiceStartUnexpectedFailure=$startFailed, isInForeground=$inForeground"
        )
        val context = ContextHolder.context
        // Up to API 30 always; up to API 33 from the foreground; later also needs background and coarse or fine location
        val canLaunchService = sdkInt <= 30 || sdkInt <= 33 && inForeground || !startFailed && inForeground &&
            ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0 &&
            (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0 ||
                ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0)
        // Once a start was requested, all later updates adjust that service, even when
        // canLaunchService is now false.
        if (serviceStarted) {
            applyServiceState(isStarting, reason)
        } else if (canLaunchService || AppHost.isLoadTaskFinished) {
            if (serviceStarted) throw IllegalStateException("Check failed.".toString())
            if (canLaunchService) {
                p("canLaunchService, b=" + isStarting)
                if (isStarting) {
                    // The standalone controller is stopped before the service start is requested,
                    // so it is not left running next to the service.
                    if (controller.isRunning) {
                        controller.stop()
                    }
                    startServiceForReason(reason)
                }
            } else {
                // When a launch is not allowed but the host has finished loading, the controller
                // runs in-process instead of the service.
                updateStandalone(isStarting)
            }
        } else {
            // Retries with the same arguments once the host has loaded; the return skips the
            // stateEvent check, so the change is published only by the retry.
            val listener = {
                updateServiceState(inForeground, reason)
            }
            AppHost.loadHost(listener)
            return
        }
        // With isStarting true and serviceRunning false, this dispatches once even if a guarded
        // start just failed and cleared the flags.
        if (serviceRunning != isStarting) {
            serviceRunning = isStarting
            stateEvent.dispatch(null)
        }
    }

    /**
     * Brings the running service in line with [started].
     */
    private fun applyServiceState(started: Boolean, reason: String) {
        // Same state as requested: a started service only gets a controller refresh, or a
        // controller restart if the controller has stopped.
        if (serviceStarted == started) {
            if (started) {
                val controller = AppHost.dashboardController ?: throw IllegalStateException("Required value was null.".toString())
                if (controller.isRunning) {
                    controller.update()
                } else {
                    CrashReporter.logMessage("Controller is NOT running unexpectedly, while the service is up." + " Try to restart the controller." + " Otherwise notification is stuck with no updates.")
                    AppHost.loadHost {
                        // Checked again after the host loads, because the service may have been
                        // stopped in the meantime.
                        if (this.isServiceStarted) {
                            if (!controller.isRunning) {
                                controller.start()
                            }
                        }
                    }
                }
            }
        } else if (started) {
            startServiceForReason(reason)
        } else {
            // Unlike the other paths, stopping tolerates a missing controller.
            val controller = AppHost.dashboardController
            if (controller != null && controller.isRunning) {
                controller.stop()
            }
            stopService()
        }
    }

    private fun updateStandalone(b: Boolean) {
        val controller = AppHost.dashboardController ?: throw IllegalStateException("Required value was null.".toString())
        p("updateStandalone(), b=" + b + ", controller.isRunning=" + controller.isRunning)
        // When the controller's running state already equals b, it is refreshed if b is true and
        // left alone otherwise; otherwise it is started or stopped to match b.
        if (controller.isRunning == b) {
            if (b) {
                controller.update()
            }
            return
        }
        if (b) {
            controller.start()
        } else {
            controller.stop()
        }
    }

    companion object {
        private const val TAG: String = "OngoingNotifications"

        private const val REASON_HOST: String = "host"
        private const val REASON_ACTIVITY: String = "activity"
        /**
         * Boot and alarm are the only reasons startServiceForReason treats specially.
         */
        private const val REASON_BOOT: String = "boot"
        private const val REASON_ALARM: String = "alarm"
        private const val REASON_PERMISSION: String = "permission"
        private const val REASON_SERVICE_START_FAILED_UNEXPECTEDLY: String = "serviceStartFailedUnexpectedly"
    }

    val isServiceRunning: Boolean
        get() = this.serviceRunning

    val isServiceStarted: Boolean
        get() = this.serviceStarted

    fun onBootCompleted() {
        p(TAG, "onBootCompleted()")
        // Boot counts as foreground; on API 31 and later the start goes through the guarded path
        // and may schedule the retry alarm.
        updateServiceState(true, REASON_BOOT)
    }

    fun onStartServiceAlarm() {
        p(TAG, "onStartServiceAlarm")
        updateServiceState(true, REASON_ALARM)
    }

    fun onHostStart() {
        p(TAG, "onHostStart()")
        // Host start is not foreground, so on API 31 and later a service that is not yet started
        // gives way to the standalone controller, or to a retry after host load.
        updateServiceState(false, REASON_HOST)
    }
}
