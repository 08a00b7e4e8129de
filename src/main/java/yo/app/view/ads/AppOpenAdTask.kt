/*
 * Loads one app-open ad as a Task2 that ends on the first of three outcomes: loaded, failed, or
 * the timeout timer ticking. doStart builds the request, turning personalization off unless it is
 * allowed and targeting a radius of 1000 around the home location's coordinates. It then arms the
 * timer and calls loadAd. Each outcome tracks an app_open_ad_load event with its result, and
 * doFinish detaches and stops the timer.
 */
package yo.app.view.ads

import ads2.AdController
import adrequest.AdError
import advertising.AdPlatform
import targeting.AdLocation as GeoTargeting
import oc.AppHost
import app.localization.Localizer
import app.location.LocationInfoCache as LocationStore
import app.logging.Logger as Log
import app.reporting.Analytics
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.logMessage
import rs.core.task.Task2
import rs.core.task.TaskEvent
import timer.RsTimer
import yo.lib.mp.model.YoModel

class AppOpenAdTask(
    val ad: AdController
) : Task2() {
    private lateinit var timeoutTimer: RsTimer

    /**
     * Read only when doStart creates the timer, so it must be set before start().
     */
    var timeoutMs: Long = 5000

    init {
        name = "AppOpenAdTask"
    }

    override fun doStart() {
        logMessage("AppOpenAdTask.doStart()")
        val b = AdPlatform.getInstance().createRequestBuilder()
        if (!YoModel.ad.personizedAdsAllowed) {
            b.disablePersonalization()
        }

        // Advance configuration with the location/geo target
        val locationManager = AppHost.model.locationManager
        // checkNotNull throws IllegalStateException when the home id does not resolve, before any
        // timer or request exists.
        val home = checkNotNull(locationManager.resolveId(locationManager.homeId))
        val geo = LocationStore.getLocationInfo(home).getCoordinates()
        val landscapeTarget = GeoTargeting()
        landscapeTarget.setLatitude(geo.latitude.toDouble())
        landscapeTarget.setLongitude(geo.longitude.toDouble())
        landscapeTarget.setRadius(1000f)
        b.setLocation(landscapeTarget)

        // Armed before loadAd so that a callback that never arrives still ends the task; the count
        // of 1 makes it tick once.
        timeoutTimer = RsTimer(timeoutMs, 1)
        timeoutTimer.onTick.subscribe(timeoutTick)
        timeoutTimer.start()

        val request = b.build()
        ad.loadAd(request, object : AdController.LoadCallback() {
            override fun onAdLoaded() {
                logMessage("AppOpenAdTask.onAdLoaded()")
                // After a timeout has already finished the task, a late callback is ignored, so
                // the task never finishes twice or logs a second result.
                if (this@AppOpenAdTask.isFinished) return

                val p: MutableMap<String?, String?> = java.util.HashMap()
                p["result"] = "loaded"
                Analytics.trackEvent("app_open_ad_load", p)
                done()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                logMessage("AppOpenTask.onAdFailedToLoad()")
                if (this@AppOpenAdTask.isFinished) return

                val p: MutableMap<String?, String?> = java.util.HashMap()
                p["result"] = "failed"
                Analytics.trackEvent("app_open_ad_load", p)

                AdError().code = errorCode
                this@AppOpenAdTask.errorFinish(RsError("error", Localizer.translate("Error")))
            }
        })
    }

    override fun doFinish(e: TaskEvent) {
        Log.debug("AppOpenAdTask.doFinish()")
        // Detaching before stopping keeps the timer from calling errorFinish on a task that a load
        // or failure already ended.
        timeoutTimer.onTick.unsubscribe(timeoutTick)
        timeoutTimer.stop()
    }

    private val timeoutTick: EventListener<RsTimer> = object : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            Log.debug("AppOpenAdLoadTask.timeout()")
            this@AppOpenAdTask.errorFinish(RsError("timeout", Localizer.translate("Error")))
            val p: MutableMap<String?, String?> = HashMap()
            p["result"] = "timeout"
            Analytics.trackEvent("app_open_ad_load", p)
        }
    }
}
