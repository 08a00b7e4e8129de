package app.card

import android.app.Activity
import android.app.AlertDialog

/**
 * Explains why the app asks for a permission before the system asks; the user goes on or declines.
 * The dismiss callback runs once the card is gone, with isAccepted() or isDeclined() set.
 */
class NotificationGuide(private val activity: Activity) {
    private var title: String? = null
    private var text: CharSequence? = null
    private var description: String? = null
    private var buttonLabel: String? = null
    var imageName: String? = null
        private set
    private var onDismiss: (() -> Unit)? = null
    private var dialog: AlertDialog? = null
    private var accepted = false
    private var declined = false

    fun setTitle(value: String) { title = value }
    fun setText(value: CharSequence) { text = value }
    fun setDescription(value: String) { description = value }
    fun setButtonLabel(value: String) { buttonLabel = value }
    fun setImageName(value: String) { imageName = value }
    fun setOnDismiss(callback: () -> Unit) { onDismiss = callback }
    fun isAccepted() = accepted
    fun isDeclined() = declined

    fun show() {
        val message = listOfNotNull(text, description).joinToString("\n\n")
        val d = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(buttonLabel) { _, _ -> accepted = true }
            .setNegativeButton(app.localization.Localizer.translate("Not now")) { _, _ -> declined = true }
            .create()
        d.setOnCancelListener { declined = true }
        d.setOnDismissListener {
            dialog = null
            onDismiss?.invoke()
        }
        dialog = d
        d.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
