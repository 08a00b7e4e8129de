package app

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.localization.Localizer

object Dialogs {
    /** A message with OK; [onOk] runs when it is pressed. */
    @JvmStatic
    fun showSimpleDialog(activity: Activity, message: String, onOk: () -> Unit) {
        AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(Localizer.get("OK")) { _, _ -> onOk() }
            .show()
    }

    /** A message with Yes, No and Cancel, each running its action. */
    @JvmStatic
    fun showDialog(activity: Activity, message: String, positive: () -> Unit, negative: () -> Unit, neutral: () -> Unit) {
        AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(Localizer.get("Yes")) { _, _ -> positive() }
            .setNegativeButton(Localizer.get("No")) { _, _ -> negative() }
            .setNeutralButton(Localizer.get("Cancel")) { _, _ -> neutral() }
            .show()
    }

    /** Tells that the screen's extra stations come with the full version. */
    @JvmStatic
    fun showLicenseDialog(activity: Activity) {
        AlertDialog.Builder(activity).setMessage(Localizer.get("Available in Full Version"))
            .setPositiveButton(Localizer.get("OK"), null)
            .show()
    }
}
