/*
 * Guide that asks for the exact-alarm permission. On launch it completes at once if exact alarms
 * are already allowed. Otherwise it shows the permission dialog, whose action opens the system
 * settings screen, and completes when that dialog is dismissed; disposal dismisses a dialog still
 * held.
 */
package app.guide

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.android.AlarmScheduler
import app.ambient.AlarmPermissionDialog
import app.tutorial.TimedLaunchGuide
import app.window2.AndroidWindow

class ExactAlarmPrompt(controller: AndroidGuideController) : TimedLaunchGuide(controller) {
  /**
   * Kept only so onDisposed can close a dialog that is still open.
   */
  private var dialog: AlertDialog? = null

  init {
    launchOnStart = true
  }

  override fun doLaunch() {
    val window = host.window as AndroidWindow
    val tf = window.fragment
    if (AlarmScheduler.canScheduleExact(window.context)) {
      complete()
      return
    }
    val activity = tf.requireActivity()
    val dialog = AlarmPermissionDialog.createPermissionDialog(activity) {
      openExactAlarmSettings(activity)
    }
    // Once the dialog is shown, the guide completes only through this listener, which fires however the dialog closes,
    // including after the settings button.
    dialog.setOnDismissListener(this@ExactAlarmPrompt::onDialogDismissed)
    this.dialog = dialog
    dialog.show()
  }

  private fun openExactAlarmSettings(activity: FragmentActivity) {
    // Throws IllegalStateException below Android 12 (API S), where the settings action for exact
    // alarms does not exist.
    check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${activity.packageName}"))
    activity.startActivity(intent)
  }

  override fun onDisposed() {
    val dialog = dialog
    if (dialog != null) {
      // Dismissing here also fires the listener set in doLaunch, which calls onDialogDismissed.
      dialog.dismiss()
      this.dialog = null
    }
  }

  private fun onDialogDismissed(dialogInterface: DialogInterface) {
    complete()
  }
}
