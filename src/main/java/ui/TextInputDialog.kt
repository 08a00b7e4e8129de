/*
 * Builds a dialog with one prefilled text field, whose OK and dismiss callbacks are read when they
 * fire.
 */
package ui

import android.app.Activity
import android.widget.EditText
import android.app.AlertDialog
import app.localization.Localizer

/** A dialog with one text field; OK hands the text to onTextEntered. */
class TextInputDialog(private val activity: Activity) {
    var onDismiss: (() -> Unit)? = null
    var onTextEntered: ((CharSequence) -> Unit)? = null

    fun create(title: String, hint: String, text: String, inputType: Int): AlertDialog {
        val field = EditText(activity)
        field.inputType = inputType
        field.hint = hint
        field.setText(text)
        // Puts the cursor after the prefilled text.
        field.setSelection(text.length)
        // OK passes the text as a String, and Cancel only closes. Either way, closing calls
        // onDismiss. Each call builds a new field and dialog.
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(field)
            .setPositiveButton(Localizer.get("OK")) { _, _ -> onTextEntered?.invoke(field.text.toString()) }
            .setNegativeButton(Localizer.get("Cancel"), null)
            .setOnDismissListener { onDismiss?.invoke() }
            .create()
    }
}
