/*
 * Builds an AlertDialog that lists the view model's items as radio rows and writes the tapped
 * item's id to selectedId. When confirmOnSelect is false, a custom content view with an OK button
 * closes the dialog. When it is true, a tap both selects and closes. ChoiceAdapter keeps the
 * isSelected flags on the shared item list and draws each row from them. Set confirmOnSelect
 * before calling createDialog, because it is read only while the dialog is being built and when an
 * item is tapped.
 */
package app.geo.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import resource.DimenIds
import resource.MenuItemIds as LayoutIds
import resource.ListLayoutIds as ListItemIds
import app.localization.Localizer
import resource.ListLayoutIds
import resource.MenuItemIds
import rs.lib.mp.ui.SelectableItem
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

class LandscapeBindingDialog(private val viewModel: GeoLandscapeBindingDialogViewModel, private val activity: Activity) {
    var confirmOnSelect = false

    fun createDialog(): Dialog {
        // Starts as a no-op and is replaced once the dialog exists; the listeners read the
        // variable at call time, so they close the real dialog.
        var dismiss: () -> Unit = {}
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setTitle(viewModel.title)
        if (!confirmOnSelect) {
            val view = activity.layoutInflater.inflate(ListLayoutIds.dialogContent, null)
            builder.setView(view)
            val okButton = view.findViewById<Button>(MenuItemIds.okButton)
            okButton.text = Localizer.localize("OK")
            okButton.setOnClickListener { dismiss() }
        }
        val items = viewModel.items
        for (item in items) {
            // Syncs the flags with the current selectedId so the adapter draws the right radio.
            item.isSelected = item.id == viewModel.selectedId.value
        }
        val adapter = ChoiceAdapter(activity, ListItemIds.radioItem, items)
        // The 0 is the builder's initial checked index; the radio shown in each row comes only
        // from isSelected.
        builder.setSingleChoiceItems(adapter, 0) { di: DialogInterface?, which: Int ->
            adapter.updateSelection(which)
            // which indexes items in the same order the adapter shows them.
            val item = items[which]
            viewModel.selectedId.value = item.id
            if (confirmOnSelect) {
                dismiss()
            }
        }
        val dialog = builder.create()
        dismiss = {
            dialog.dismiss()
        }
        return dialog
    }

    private class ChoiceAdapter(context: Context, resId: Int, private val items: List<SelectableItem>) : ArrayAdapter<SelectableItem>(context, resId, items) {
        fun updateSelection(index: Int) {
            for (i in items.indices) {
                val item = items[i]
                item.isSelected = i == index
            }
            // Redraws every row so only the tapped radio stays checked.
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View? = null
            view = if (convertView == null) {
                val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                vi.inflate(ListItemIds.radioItem, parent, false)
            } else {
                convertView
            }
            val cellPaddingLeft = context.resources.getDimensionPixelSize(DimenIds.cellPaddingLeft)
            val cellPaddingRight = context.resources.getDimensionPixelSize(DimenIds.cellPaddingRight)
            val cellPaddingY = context.resources.getDimensionPixelSize(DimenIds.cellPaddingY)
            // Padding is applied on every call, so reused views get it as well.
            view!!.setPadding(cellPaddingLeft, cellPaddingY, cellPaddingRight, cellPaddingY)

            val item = getItem(position)
            checkNotNull(item)
            // title
            val titleView = view.findViewById<TextView>(LayoutIds.title)
            titleView.text = item.title

            // Description
            val descriptionView = view.findViewById<TextView>(LayoutIds.description)
            val item1 = item.description
            // A null description becomes an empty string before HTML parsing.
            val description = if (item1 != null) item1.toString() else ""
            descriptionView.text = Html.fromHtml(description)
            // The row hides the description when it is null or empty.
            descriptionView.visibility = if (item.description.isNullOrEmpty()) View.GONE else View.VISIBLE

            // radio button
            val radioButton = view.findViewById<RadioButton>(LayoutIds.radio)
            radioButton.isChecked = item.isSelected
            // The radio takes no clicks or focus, so taps reach the list row and its choice
            // listener.
            radioButton.isClickable = false
            radioButton.isFocusable = false
            view.tag = item
            return view
        }
    }
}
