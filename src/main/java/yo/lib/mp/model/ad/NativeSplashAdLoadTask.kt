/*
 * Runs one native splash ad request for a NativeSplashAdOwner as a Task2. doStart arms an optional
 * timeout, finishes at once if the owner still holds an unshown ad, and otherwise loads through
 * the owner's current provider. Whichever of timeout, loaded ad or load failure finishes the task
 * first sets its result. Later callbacks see isFinished and stop, and doFinish stops the timer.
 */
package yo.lib.mp.model.ad

import app.localization.Localizer
import app.location.LocationInfoCache as LocationStore
import app.reporting.Analytics
import targeting.AdLocation
import timer.RsTimer
import adcore.NativeAdLoader
import adcore.AdListener2
import adcore.NativeAdLoadListener as NativeAdLoadedListener
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.p
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.ad.AdLoadError
import geometry.DebugFlags
import yo.lib.mp.model.YoModel

class NativeSplashAdLoadTask(private val owner: NativeSplashAdOwner) : Task2() {
    private var adLoader: NativeAdLoader? = null

    /**
     * Zero means no timeout timer is created. doFinish checks this same value to decide whether
     * the lateinit timer exists, so it must not change while the task runs.
     */
    var timeoutMs: Long = 0
    private lateinit var timeoutTimer: RsTimer

    /**
     * Fires once after timeoutMs and fails the task; a later load callback then sees isFinished
     * and destroys its ad.
     */
    private val timeoutTick = EventListener<RsTimer> {
        errorFinish(RsError("timeout", Localizer.translate("Error")))
        Analytics.post("post_splash_interstitial_load", hashMapOf("result" to "timeout"))
    }

    override fun doFinish(e: TaskEvent) {
        p("NativeSplashAdLoadTask.doFinish()")
        if (timeoutMs != 0L) {
            timeoutTimer.onTick.remove(timeoutTick)
            timeoutTimer.stop()
        }
    }

    override fun doStart() {
        p("NativeSplashAdLoadTask.doStart()")
        if (timeoutMs != 0L) {
            // The timer starts before the early-exit check below, so even the immediate done()
            // path relies on doFinish to stop it.
            timeoutTimer = RsTimer(timeoutMs, 1)
            timeoutTimer.onTick.add(timeoutTick)
            timeoutTimer.start()
        }
        if (owner.isLoaded && !owner.wasShown) {
            done()
            return
        }
        val adProvider = owner.currentAdProvider
        val builder = adProvider.createNativeAdLoaderBuilder(owner.context, owner.id).withNativeAdListener(NativeAdLoadedListener { ad ->
            p(DebugFlags.nativeAdLogTag, "onNativeAdLoaded()")
            // The owner's previous ad is destroyed and cleared before any state check, so even a
            // cancelled or late load leaves the owner without an ad.
            owner.ad?.destroy()
            owner.ad = null
            if (isCancelled) {
                ad.destroy()
                return@NativeAdLoadedListener
            }
            // A timeout may already have finished the task; the late ad is then destroyed without
            // being stored.
            if (isFinished) {
                ad.destroy()
                return@NativeAdLoadedListener
            }
            // If the owner began disposing during the request, the new ad is destroyed, but the
            // task still completes successfully through done().
            if (owner.isDisposing) {
                ad.destroy()
            } else {
                owner.ad = ad
                owner.adProvider = adProvider
            }
            done()
        }).withAdListener(adListener)
        p("adProvider=${adProvider.id}")
        val requestBuilder = adProvider.createRequestBuilder()
        val model = YoModel
        val locationManager = model.locationManager
        val freezableLocationInfo = locationManager.resolveId(locationManager.getSelectedId())
        if (freezableLocationInfo != null) {
            // Location is sent only when the remote config flag ad_set_location is true, with a
            // fixed accuracy of 1000.
            val setLocation: Boolean = model.remoteConfig.getBoolean("ad_set_location")
            val location = LocationStore.getLocationInfo(freezableLocationInfo).getCoordinates()
            if (setLocation) {
                val adLocation = AdLocation()
                adLocation.setLatitude(location.getLatitude().toDouble())
                adLocation.setLongitude(location.getLongitude().toDouble())
                adLocation.setAccuracy(1000f)
                requestBuilder.setLocation(adLocation)
            }
        }
        if (!YoModel.ad.personizedAdsAllowed) requestBuilder.setNonPersonalized()
        adLoader = builder.build()
        adLoader!!.loadAd(requestBuilder.build())
    }

    override fun doCancel() {

    }

    private val adListener: AdListener2 = object : AdListener2() {
        override fun onAdClicked() {
            owner.onAdClicked()
        }

        override fun onAdClosed() {
            owner.onAdClosed()
        }

        // Failures after a cancel or a timeout are ignored. Otherwise the numeric code is wrapped
        // in AdLoadError, which the owner reads back to pick the next provider.
        override fun onAdFailedToLoad(i: Int, internalMessage: String) {
            if (isCancelled) return
            if (isFinished) return
            severe("Admob.native.onAdFailedToLoad(), errorCode=$i")
            val error = AdLoadError(i)
            errorFinish(error)
        }
    }
}
