/*
 * Builds the rows of a list view from a list of MenuItemData, one row per item. Each row shows the
 * item's emoji and label, and a progress view while the item is loading. Rows handed back for
 * reuse are filled again rather than inflated anew.
 */
package app.landscape

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import hostui.MenuItemData
import viewutil.ViewUtils
import yo.app.R

/** The rows of the surprise dialog: emoji and label of each surprise, with a spinner while it loads. */
class SurpriseAdapter(private val activity: Activity, private val items: List<MenuItemData>) : BaseAdapter() {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    /**
     * hasStableIds() reports true, so getStableId() must stay unique and unchanged for each item.
     */
    override fun getItemId(position: Int): Long = items[position].getStableId()

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A reused row still holds its earlier item's values, so all three views are set again
        // below.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.surprise_item, parent, false)
        val item = items[position]
        view.findViewById<TextView>(R.id.emoji).text = item.emoji
        view.findViewById<TextView>(R.id.text).text = item.label
        ViewUtils.setVisible(view.findViewById(R.id.progress), item.isLoading)
        return view
    }

    /**
     * Ignores position and refreshes every row.
     */
    fun notifyItemChanged(position: Int) = notifyDataSetChanged()
}
