/*
 * Builds an offer dialog from values set beforehand and shows it. Each show() call creates a new
 * AlertDialog with a single positive button and records that it was shown. Any dismissal, by the
 * button or otherwise, clears the held dialog and then calls onClose.
 */
package dialogs

import android.app.Activity
import android.app.AlertDialog

/** An offer with a title, a message and one button; wasShown() tells whether it was on screen. */
class OfferView(private val activity: Activity) {
    private var title: String? = null
    private var message: CharSequence? = null
    private var buttonText: String? = null
    var imageId: String? = null
        private set
    private var onButtonClick: (() -> Unit)? = null
    private var onClose: (() -> Unit)? = null
    private var dialog: AlertDialog? = null
    /**
     * Set by show() and never cleared, so wasShown stays true after dismissal.
     */
    private var shown = false

    fun setTitle(value: String) { title = value }
    fun setMessage(value: CharSequence) { message = value }
    fun setButtonText(value: String) { buttonText = value }
    fun setImageId(value: String) { imageId = value }
    fun setOnButtonClick(callback: () -> Unit) { onButtonClick = callback }
    fun setOnClose(callback: () -> Unit) { onClose = callback }
    fun wasShown() = shown

    fun show() {
        // A null title, message or button text is passed on to the builder as it is.
        val d = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(buttonText) { _, _ -> onButtonClick?.invoke() }
            .create()
        d.setOnDismissListener {
            dialog = null
            onClose?.invoke()
        }
        dialog = d
        d.show()
        shown = true
    }

    fun dismiss() {
        // Does nothing when no dialog is held; otherwise the dismiss listener runs onClose.
        dialog?.dismiss()
    }
}
