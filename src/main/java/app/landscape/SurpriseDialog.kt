/*
 * Builds, but does not show, a titled dialog whose list rows come from the given adapter. Tapping
 * a row dismisses the dialog and passes the row position to the callback.
 */
package app.landscape

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import app.localization.Localizer
import yo.app.R

object SurpriseDialog {
    @JvmStatic
    fun showSurpriseDialog(activity: Activity, adapter: SurpriseAdapter, callback: (Int) -> Unit): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, because the dialog becomes the layout's container.
        val layout = inflater.inflate(R.layout.surprise_list_layout, null)
        val list = layout.findViewById<View>(R.id.list) as ListView
        list.setAdapter(adapter)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Localizer.translate("Surprises"))
        builder.setView(layout)
        val dialog = builder.create()
        list.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Dismisses before the callback, so the callback can open other UI.
                dialog.dismiss()
                callback.invoke(position)
            }
        })
        // The caller must call show on the returned dialog.
        return dialog
    }
}
