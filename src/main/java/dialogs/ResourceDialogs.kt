package dialogs

import android.app.Activity
import android.app.AlertDialog
import app.localization.Localizer

/** Tells that the app's resources could not be loaded ([source] names where), and closes the screen. */
object ResourceDialogs {
    fun show(activity: Activity, source: String): AlertDialog.Builder =
        AlertDialog.Builder(activity)
            .setTitle(Localizer.localize("Error"))
            .setMessage(Localizer.localize("Landscape load error") + " ($source)")
            .setCancelable(false)
            .setPositiveButton(Localizer.localize("Close")) { _, _ -> activity.finish() }
}
