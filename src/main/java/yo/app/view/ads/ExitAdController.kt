/*
 * Extends AndroidNativePopupAdController with an exit dialog whose image and tap-again button call
 * finish(), which removes the ad view, dismisses the dialog and finishes the activity. start()
 * checks license, ad, debug, option and launch-count conditions. If they pass, it preloads the
 * native splash ad once the timer ticks, unless the shared owner is already loading or holds an
 * ad. doBuildDialog shows a remove-ads button only in a narrow case. dispose() also stops the
 * preload timer.
 */
package yo.app.view.ads

import app.landscape.MainFragment
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import components.AppComponents
import app.localization.Localizer
import rs.core.event.EventListener
import subscriptions.SubscriptionNavigator
import timer.RsTimer
import yo.app.R
import yo.core.options.UiSchemeController as AppOptions
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.options.DebugOptions

class ExitAdController(fragment: MainFragment) :
    AndroidNativePopupAdController(fragment, R.layout.exit_ad_dialog_layout, R.id.frame_placeholder) {
    /**
     * One-shot timer that delays the preload started by start().
     */
    private var preloadTimer = RsTimer(2000L, 1)

    init {
        isDialogCancellable = true
    }

    private fun finish() {
        val activity = fragment.activity
        isFinishing = true
        dialog?.findViewById<ViewGroup>(R.id.frame_placeholder)?.removeAllViews()
        destroyNativeAdView()
        dialog?.dismiss()
        activity?.finish()
    }

    override fun dispose() {
        super.dispose()
        if (preloadTimer.isRunning()) {
            preloadTimer.stop()
        }
    }

    override fun doBackPressed() {
        // A back press exits only while isBackClosing is true; otherwise it does nothing here.
        if (isBackClosing) {
            finish()
        }
    }

    override fun doBuildDialog(dialogView: View): AlertDialog.Builder {
        val model = YoModel
        var showAgain = model.remoteConfig.getBoolean("exit_ad_show_again_checkbox")
        var startCount = model.remoteConfig.getLongParameter("exit_ad_hide_checkbox_launch_count")
        val currentLaunchCount = AppPreferences.launchCount
        // Early launches force showAgain on. For example, with a threshold of 5 and a launch count
        // of 3, showAgain becomes true and the remove-ads button is hidden.
        if (currentLaunchCount < startCount) {
            showAgain = true
        }
        val activity = fragment.requireActivity()
        val builder = AlertDialog.Builder(activity)
        val listener = View.OnClickListener { finish() }
        dialogView.findViewById<ImageView>(R.id.image_stub).setOnClickListener(listener)
        val removeAdsButton = dialogView.findViewById<Button>(R.id.remove_ads)
        removeAdsButton.text = Localizer.translate("Remove ads")
        // The button is visible only when the license cannot unlock for people and showAgain is
        // false. Its click listener is set only when showAgain is false.
        removeAdsButton.visibility = if (model.licenseManager.canUnlockForPeople || showAgain) View.GONE else View.VISIBLE
        if (!showAgain) {
            removeAdsButton.setOnClickListener {
                val p = 23
                SubscriptionNavigator.open(activity, 0, p)
                dialog?.dismiss()
            }
        }
        val tapAgainToExitButton = dialogView.findViewById<Button>(R.id.tap_again_to_exit)
        tapAgainToExitButton.text = Localizer.translate("Tap again to exit")
        tapAgainToExitButton.setOnClickListener(listener)
        return builder
    }

    fun start() {
        val model = YoModel
        val m = model.licenseManager
        val minimalLaunchCount = model.remoteConfig.getLongParameter("exit_ad_minimal_launch_count")
        // Every condition must hold. For example, a free, non-trial user with launch count 4
        // against a minimum of 5 gets no preload.
        val show = m.isFree && AppComponents.canShowAds() &&
                !m.isTrial &&
                !DebugOptions.isSplashAdsDisabled() &&
                AppOptions.isExitAdEnabled() &&
                AppPreferences.launchCount >= minimalLaunchCount
        val owner = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        if (show) {
            preloadTimer.onTick.subscribeOnce(object : EventListener<RsTimer> {
                override fun onEvent(value: RsTimer) {
                    // The same NativeSplashAdOwner is used by PopupAdController, so this check
                    // avoids a second request while that owner is busy or already has an ad.
                    if (!owner.isLoading && !owner.isLoaded) {
                        loadAd()
                    }
                }
            })
            preloadTimer.start()
        }
    }
}
