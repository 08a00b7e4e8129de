package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import app.localization.Localizer

/** Asks to remove the free edition, which is installed beside the unlimited one. */
object UnlimitedDialogs {
    fun show(activity: Activity): AlertDialog.Builder =
        AlertDialog.Builder(activity)
            .setMessage(Localizer.localize("Please uninstall the free edition"))
            .setPositiveButton(Localizer.localize("Uninstall")) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:yo.app.free")))
            }
            .setNegativeButton(Localizer.localize("Cancel"), null)
}
