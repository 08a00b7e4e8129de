/*
 * Dialog guide for when the status-bar temperature is on but its notification is hidden. doLaunch
 * builds the reminder with createReminderDialog and completes the guide from the dismiss callback.
 * The dialog's checkbox decides whether the "temperatureNotificationMissing" value is postponed or
 * set to -1, and AndroidGuideController.showSaleReminder reads that value.
 */
package app.guide

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import cc.AppComponents
import app.dialog.DialogLayouts
import app.features.FeatureFlags
import app.localization.Localizer
import app.system.DebugFlags
import app.tutorial.TimedLaunchGuide
import app.window2.AndroidWindow
import yo.app.R
import yo.core.options.UiSchemeController as AppSettings
import yo.lib.mp.model.mp.R as MpR

class TemperatureNotificationPrompt(host: AndroidGuideController) : TimedLaunchGuide(host) {
  override fun doLaunch() {
    val window = host.window as AndroidWindow
    val context = window.context
    // The lambda completes this guide once the dialog is dismissed, however it closes.
    createReminderDialog(context) { dismissPrompt(this) }.create().show()
  }

  companion object {
    /**
     * Returns the builder unbuilt, so the caller creates and shows it; the dismissed callback runs
     * after the setting is written.
     */
    fun createReminderDialog(context: Context, dismissed: () -> Unit): AlertDialog.Builder {
      val view = View.inflate(context, DialogLayouts.alertCheckbox, null)
      val checkbox = view.findViewById<CheckBox>(R.id.alert_checkbox)
      // Checked by default, so closing the dialog without touching the box postpones the reminder
      // rather than ending it.
      checkbox.isChecked = true
      checkbox.text = Localizer.translate("Remind Me Later")
      val s = Localizer.translate("Temperature is gone from the status bar.")
      val builder: AlertDialog.Builder = AlertDialog.Builder(context)
      builder.setMessage(Localizer
        .translate("Cause: notifications were disabled for YoWindow.")
        + "\n                    \n" + Localizer
        .translate("Enable notifications to display the temperature.")
        )
        .setTitle(s).setIcon(MpR.drawable.ic_yowindow_circle_icon)
        .setCancelable(true).setView(view).setPositiveButton(Localizer.format("Open {0}", Localizer.translate("Notification Settings"))) { dialog, whichButton -> onSettingsClicked(context, dialog, whichButton) }
        .setOnDismissListener { dialogInterface -> onReminderDismissed(checkbox, dismissed, dialogInterface) }
      return builder
    }

    @JvmStatic
    private fun onSettingsClicked(context: Context, dialog: DialogInterface, whichButton: Int) {
      // Picks the screen to open. Notifications off opens the app's notification settings. Only
      // the "prima" channel off opens that channel's settings. Both on opens the app's
      // notification settings again.
      val granted = DebugFlags.areNotificationsEnabled(context)
      val install = DebugFlags.isChannelEnabled(context, "prima")
      if (!granted) {
        DebugFlags.openNotificationSettings(context)
      } else if (!install) {
        DebugFlags.openChannelSettings(context, "prima")
      } else {
        DebugFlags.openNotificationSettings(context)
      }
    }

    @JvmStatic
    private fun onReminderDismissed(remindLater: CheckBox, dismissed: () -> Unit, dialog: DialogInterface) {
      if (remindLater.isChecked) {
        // Postponed by 2 through AppSettings; the controller shows the reminder again once the
        // launch time reaches the stored value.
        AppSettings.postpone("temperatureNotificationMissing", 2)
      } else {
        // showSaleReminder treats -1 as switched off, so the reminder stops appearing.
        AppSettings.setLong("temperatureNotificationMissing", -1L)
      }
      dismissed()
    }

    /**
     * All three must hold: status-bar temperature on, its notification hidden, and the build
     * supporting the feature.
     */
    fun shouldShowReminder(): Boolean {
      if (!FeatureFlags.isTemperatureInStatusBar()) return false
      if (!FeatureFlags.isNotificationHidden()) return false
      if (!AppComponents.supportsStatusBarTemperature()) return false
      return true
    }
  }

  private fun dismissPrompt(prompt: TemperatureNotificationPrompt) {
    prompt.complete()
  }
}
