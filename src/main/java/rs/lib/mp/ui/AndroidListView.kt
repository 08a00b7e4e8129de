package rs.lib.mp.ui

import android.content.Context
import android.widget.ArrayAdapter

/** The window's list of items as an Android list view, one text row per item. */
class AndroidListView(items: ArrayList<*>, context: Context) : ListView {
    val view = android.widget.ListView(context).apply {
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items.toList())
    }
}
