/*
 * Builds a cancelable alert dialog asking for permission to set alarms. Its localized Next button
 * runs the supplied action; cancelling the dialog does nothing further.
 */
package app.ambient

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.localization.Localizer
import yo.app.R

object AlarmPermissionDialog {
    @JvmStatic
    fun createPermissionDialog(activity: Activity, action: (() -> Unit)?): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Localizer.translate("YoWindow requires a permission to set alarms."))
        builder.setIcon(R.drawable.ic_alarm_gray600_24dp)
        builder.setCancelable(true)
        builder.setPositiveButton(
            Localizer.translate("Next"),
        ) { dialogInterface: DialogInterface, i: Int ->
            onNextClicked(
                action, dialogInterface, i
            )
        }
        val dialog = builder.create()
        builder.setOnCancelListener { dialogInterface: DialogInterface ->
            onCancelClicked(
                dialogInterface
            )
        }
        return dialog
    }

    private fun onNextClicked(action: (() -> Unit)?, dialog: DialogInterface?, id: Int) {
        // With a null action, Next only closes the dialog.
        action?.invoke()
    }

    private fun onCancelClicked(dialog: DialogInterface?) {
    }
}
