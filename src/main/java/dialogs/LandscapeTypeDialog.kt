package dialogs

import android.app.Activity
import android.app.AlertDialog
import app.localization.Localizer
import uistate.LandscapeType

/** Lets the user pick the kind of landscape to create; the callback gets the index picked. */
object LandscapeTypeDialog {
    @JvmStatic
    fun create(activity: Activity, types: Array<LandscapeType>, callback: (Int) -> Unit): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Localizer.get("New landscape"))
        builder.setItems(types.map { it.label }.toTypedArray()) { dialog, which ->
            dialog.dismiss()
            callback(which)
        }
        return builder.create()
    }
}
