/*
 * Holds two buttons in a row, and showEditing keeps exactly one of them visible. bind supplies the
 * listener and the labels. hide drops the listener, so later taps only switch the buttons.
 * onEditStart fires before the listener's onEdit.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import app.localization.Localizer
import organizeritems.CategoryActionsListener
import viewmodel.CategoryViewItem

/**
 * The edit and done buttons of an editable category. Edit switches to done and tells the listener
 * (and onEditStart); done switches back.
 */
class CategoryActionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val edit = Button(context)
    private val done = Button(context)
    private var listener: CategoryActionsListener? = null

    @JvmField
    var onEditStart: (() -> Unit)? = null

    init {
        orientation = HORIZONTAL
        addView(edit)
        addView(done)
        edit.setOnClickListener {
            showEditing(true)
            onEditStart?.invoke()
            listener?.onEdit()
        }
        done.setOnClickListener {
            showEditing(false)
            listener?.onDone()
        }
        // Starts in the idle state, showing only the edit button.
        showEditing(false)
    }

    fun getEdit(): View = edit

    fun bind(position: Int, category: CategoryViewItem, listener: CategoryActionsListener) {
        this.listener = listener
        edit.text = Localizer.get("Edit")
        done.text = Localizer.get("Done")
    }

    private fun showEditing(editing: Boolean) {
        edit.visibility = if (editing) GONE else VISIBLE
        done.visibility = if (editing) VISIBLE else GONE
    }

    /** Back to the edit button, as after a rotation. */
    fun resetLayout() = showEditing(false)

    fun hide() {
        showEditing(false)
        // Clearing the listener stops a hidden view from reporting edits to a category it no
        // longer shows.
        listener = null
        visibility = GONE
    }
}
