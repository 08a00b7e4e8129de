/*
 * Asks the user for background location access so that widgets or the wallpaper can show the
 * current location. The companion check gates the offer on API level, the permission, an enabled
 * flag, a two-day throttle and whether a widget or wallpaper is in use. doLaunch records the offer
 * time and shows a cancelable native dialog whose text names whichever of the two is present. The
 * dismiss callback stores the dialog id, clears the field and completes the guide unless a finish
 * was already requested; onBeforeFinish closes a dialog that is still open.
 */
package app.guide

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.tutorial.TimedLaunchGuide
import oc.AppHost
import apphost.NativeDialog
import app.localization.Localizer
import app.time.TimeUtils
import yo.core.options.UiSchemeController

class BackgroundLocationGuide(host: AndroidGuideController) : TimedLaunchGuide(host) {
    companion object {
        fun needsBackgroundLocation(activity: Activity): Boolean {
            // The background location permission exists only from API 29, so older devices are
            // never asked.
            if (Build.VERSION.SDK_INT < 29) {
                return false
            }
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Already granted, reset the last offer time
                UiSchemeController.backgroundLocationGuide().setTimestamp(0L)
                return false
            }
            if (!UiSchemeController.backgroundLocationGuide().isEnabled()) {
                return false
            }
            val now = TimeUtils.currentTimeMillis()
            val lastTimestamp = UiSchemeController.backgroundLocationGuide().getTimestamp()
            // The window is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, so an offer made 47 hours
            // ago blocks a new one and one made 49 hours ago does not.
            if (!TimeUtils.isUnset(lastTimestamp) && now - lastTimestamp < 2L * 24L * 60L * 60L * 1000L) {
                // do not bother the user too frequently
                return false
            }
            val hasWidgets = AppHost.foregroundMonitor.widgetController() != null
            val hasWallpaper = AppHost.isActive
            val foreground = AppHost.model.locationManager().isGeoLocationEnabled()
            // Foreground location must be on and at least one of wallpaper or widgets present;
            // doLaunch relies on the second part to pick its message.
            return foreground && (hasWallpaper || hasWidgets)
        }
    }

    private var dialog: NativeDialog? = null
    /**
     * One lambda instance is kept as a field, so the same object is the one added to the dialog's
     * event.
     */
    private val dismissCallback: () -> Unit = { onDialogDismissed() }

    private fun onDialogDismissed() {
        // checkNotNull expects the dialog set in doLaunch; onBeforeFinish dismisses before
        // clearing the field, so the field is still set if dismissal runs this callback at once.
        UiSchemeController.backgroundLocationGuide().setLastDialogId(checkNotNull(dialog).dialogId)
        dialog = null
        if (!finishRequested) {
            complete()
        }
    }

    override fun doLaunch() {
        val ui = (host as AndroidGuideController).mainFragment().permissionUiController
        val dialog = NativeDialog(ui, 2)
        val hasWidgets = AppHost.foregroundMonitor.widgetController() != null
        val hasWallpaper = AppHost.isActive
        dialog.message = when {
            hasWidgets -> Localizer.translate("YoWindow widgets are not able to display your current location.")
            hasWallpaper -> Localizer.translate("YoWindow Wallpaper is not able to display your current location.")
            else -> error("no wallpaper or widgets found")
        }
        dialog.isCancelable = true
        dialog.event.add(dismissCallback)
        val now = TimeUtils.currentTimeMillis()
        // The time is stored before showing, so the two-day throttle counts from the offer and not
        // from the user's answer.
        UiSchemeController.backgroundLocationGuide().setTimestamp(now)
        this.dialog = dialog
        dialog.show()
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        if (this.finishRequested) {
            this.dialog?.dismiss()
            this.dialog = null
        }
    }
}
