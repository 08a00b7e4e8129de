/*
 * Offers an in-app app update at most once per release version code. isUpdateNeeded requires
 * platform support and a new release in remote config, and rejects a version code that was already
 * offered. doLaunch starts an update session through the main fragment's update controller. The
 * error callback records the release as offered except for a "tryAgain" error, then completes the
 * guide unless a finish was already requested.
 */
package app.guide

import app.tutorial.TimedLaunchGuide
import components.AppComponents
import rs.core.RsError
import rs.core.p
import yo.core.options.UiSchemeController
import yo.lib.mp.model.YoModel

class FlexibleAppUpdateGuide(host: AndroidGuideController) : TimedLaunchGuide(host) {
    companion object {
        fun isUpdateNeeded(): Boolean {
            if (!AppComponents.isImmediateAppUpdateSupported()) {
                return false
            }
            val remoteConfig = YoModel.remoteConfig
            p("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=${remoteConfig.isNewReleaseAvailable()}, release_version_code=${remoteConfig.releaseVersionCode}")
            if (!remoteConfig.isNewReleaseAvailable()) {
                return false
            }
            val releaseVersionCode = remoteConfig.releaseVersionCode
            val lastOfferVersionCode = UiSchemeController.appUpdateGuide().getLastOfferVersionCode()
            p("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=$lastOfferVersionCode")
            // Do not offer the same version code twice.
            return lastOfferVersionCode != releaseVersionCode
        }
    }

    override fun doLaunch() {
        val fragment = (host as AndroidGuideController).mainFragment()
        // checkNotNull throws if the fragment has no update controller; the callback's error is
        // cast to a nullable RsError.
        checkNotNull(fragment.appUpdateController).startUpdate(0) { error -> onUpdateSessionError(error as RsError?) }
    }

    private fun onUpdateSessionError(e: RsError?) {
        p("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=$e, myIsCancelled=$finishRequested")
        // A null error gives null here, which is not "tryAgain", so a clean result also marks the
        // release offered; only "tryAgain" leaves it to be offered again.
        if (e?.getId() != "tryAgain") {
            val releaseVersionCode = YoModel.remoteConfig.releaseVersionCode
            UiSchemeController.appUpdateGuide().setLastOfferVersionCode(releaseVersionCode)
        }
        if (finishRequested) {
            return
        }
        complete()
    }
}
