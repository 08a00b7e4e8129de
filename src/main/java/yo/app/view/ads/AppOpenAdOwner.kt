/*
 * Owns one app-open ad controller and runs its load and show cycle. load() starts an AppOpenAdTask
 * and keeps it in loadTask, which also guards against overlapping loads. showAd() goes ahead only
 * when the controller reports a loaded ad: it clears loadTask, shows the ad, and on close starts
 * the next load if ads may be requested, then runs the caller's callback. The pause, resume and
 * dispose hooks only log.
 */
package yo.app.view.ads

import android.app.Activity
import ads2.AdController
import advertising.AdPlatform
import geometry.ContextProvider
import geometry.DebugFlags
import app.logging.Logger as Log
import app.reporting.Crashlytics as CrashReporter
import yo.lib.mp.model.YoModel

class AppOpenAdOwner {
    val ad: AdController = AdPlatform.getInstance().createAppOpenAd(ContextProvider.getContext())
    var loadTask: AppOpenAdTask? = null

    var lastLoadError = 0
        private set

    init {
        ad.setCustomData(if (DebugFlags.isTestMode) "ca-app-pub-3940256099942544/3419835294" else "ca-app-pub-0000000000000000/0000000000")
    }

    fun dispose() {
        log("dispose")
    }

    fun load() {
        // Throws IllegalStateException when ads may not be requested, so callers check
        // canRequestAds first, as onAdClosed does.
        check(YoModel.ad.canRequestAds)
        if (loadTask != null) {
            throw IllegalStateException("loadTask is running when load() called")
        }
        val t = AppOpenAdTask(ad)
        t.start()
        loadTask = t
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    fun showAd(activity: Activity, callback: Runnable) {
        val loaded = ad.isLoaded
        log("showAd: loaded=%b", loaded)
        if (!loaded) return
        // The ad is loaded, so the task that loaded it has finished.
        loadTask = null
        val fullScreenCallback = object : AdController.FullScreenCallback() {
            override fun onAdOpened() {
                log("onAdOpened")
            }

            override fun onAdClosed() {
                log("onAdClosed")
                // showAd cleared loadTask before showing, so a task here means a load began while
                // the ad was open. That case is reported without throwing, and no second load is
                // started.
                if (loadTask != null) {
                    CrashReporter.logException(IllegalStateException("loadTask is running after ad dismiss"))
                } else if (YoModel.ad.canRequestAds) {
                    load()
                }
                callback.run()
            }

            override fun onFailedToShow(errorCode: Int) {}
        }
        ad.show(activity, fullScreenCallback)
    }

    private fun log(format: String, vararg args: Any) {
        if (!DebugFlags.isLogEnabled) return
        Log.debugFormat(LOG_TAG, format, *args)
    }

    companion object {
        const val LOG_TAG = "AppOpenAdOwner"
    }
}
