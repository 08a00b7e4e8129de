/*
 * Wraps Android toasts, alert dialogs and view drawing behind the program's own dialog and task
 * types. The view function is called anew at each use, so each toast, dialog or screenshot uses
 * whatever view it returns at that time. The callbacks of a list dialog do nothing until they are
 * set.
 */
package screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Toast
import rs.core.task.CallbackTask
import rs.core.task.Task2
import rs.lib.mp.ui.ListItem
import rs.lib.mp.ui.ProgressDialog
import rs.lib.mp.ui.ShotListDialog
import java.io.FileOutputStream

/**
 * The window's toasts, dialogs and screenshots, shown over the view that [view] gives (the
 * window's container).
 */
class UiManager(private val view: () -> View) {
    enum class ToastLength { SHORT, LONG }

    fun showToast(text: String, length: ToastLength) {
        Toast.makeText(view().context, text, if (length == ToastLength.SHORT) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
    }

    /** A list of the items' titles; picking one closes the dialog. */
    fun createListDialog(items: List<ListItem>): ShotListDialog = object : ShotListDialog {
        private var onSelect: (ListItem) -> Unit = {}
        private var onClose: (ShotListDialog) -> Unit = {}
        override fun setOnSelect(callback: (ListItem) -> Unit) { onSelect = callback }
        override fun setOnClose(callback: (ShotListDialog) -> Unit) { onClose = callback }
        override fun show() {
            // Tapping an item calls onSelect with it. Any dismissal, by a pick or otherwise, calls
            // onClose.
            AlertDialog.Builder(view().context)
                .setItems(items.map { it.title }.toTypedArray()) { _, i -> onSelect(items[i]) }
                .setOnDismissListener { onClose(this) }
                .show()
        }
    }

    fun createProgressDialog(): ProgressDialog = object : ProgressDialog {
        private val builder = AlertDialog.Builder(view().context).setCancelable(false)
        private var dialog: AlertDialog? = null
        override fun setTitle(title: String) { builder.setTitle(title) }
        override fun setMessage(message: String) { builder.setMessage(message) }
        override fun show() { dialog = builder.show() }
        // Calling close before show does nothing, since no dialog exists yet.
        override fun close() { dialog?.dismiss() }
    }

    /** Draws the view into a PNG at [path]; [quality] is the PNG quality hint. */
    fun takeScreenshot(path: String, quality: Int): Task2 = CallbackTask {
        val v = view()
        // A zero-size view still yields a 1 by 1 bitmap, since createBitmap rejects zero sizes.
        val bitmap = Bitmap.createBitmap(maxOf(1, v.width), maxOf(1, v.height), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        // The stream is closed after writing, even if compress throws.
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, quality, it) }
    }
}
