/*
 * Each create call builds a new dialog from a Data, with an indeterminate spinner as its view;
 * every dialog built dispatches onDismiss with null when it goes.
 */
package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.widget.ProgressBar
import rs.core.event.EventSignal

/** Builds a modal dialog with a spinner and a message; onDismiss tells when it is gone. */
class ProgressDialogBuilder(private val activity: Activity) {
    @JvmField
    val onDismiss = EventSignal<Any?>()

    class Data(@JvmField val message: String) {
        @JvmField
        var title: String? = null
        @JvmField
        var cancelable = false
    }

    fun create(data: Data): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(data.title)
        builder.setMessage(data.message)
        builder.setView(ProgressBar(activity).apply { isIndeterminate = true })
        builder.setCancelable(data.cancelable)
        builder.setOnDismissListener { onDismiss.dispatch(null) }
        return builder.create()
    }
}
