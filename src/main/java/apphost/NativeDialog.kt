package apphost

import android.Manifest
import android.app.AlertDialog
import app.localization.Localizer
import permission.PermissionCallback
import permissionui.PermissionUiController
import rs.core.event.EventQueue

/**
 * Explains why the app needs a permission, then asks for it: [dialogId] 2 is the background
 * location. [event] fires once the dialog is gone, answered or not.
 */
class NativeDialog(private val ui: PermissionUiController, val dialogId: Int) {
    var message = ""
    var isCancelable = true
    val event = EventQueue()
    private var dialog: AlertDialog? = null

    fun show() {
        val d = AlertDialog.Builder(ui.activity).setMessage(message).setCancelable(isCancelable)
            .setPositiveButton(Localizer.translate("Allow")) { _, _ -> requestPermission() }
            .setNegativeButton(Localizer.translate("Not now"), null)
            .create()
        d.setOnDismissListener {
            dialog = null
            event.dispatch()
        }
        dialog = d
        d.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    private fun requestPermission() {
        if (dialogId != BACKGROUND_LOCATION) return
        ui.request(dialogId, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), PermissionCallback { })
    }

    companion object {
        const val BACKGROUND_LOCATION = 2
    }
}
