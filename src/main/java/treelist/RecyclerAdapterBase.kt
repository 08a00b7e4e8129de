/*
 * Flattens the top entries into one cached list of rows, where each entry adds its own rows
 * through collectRows, and serves RecyclerView from that list. Every insert, remove or clear drops
 * the cache and refreshes the whole data set. TreeNode entries get a link to this adapter, so
 * their own changes refresh it the same way through onRowsChanged. View types are numbered by row
 * class, in the order the classes first appear.
 */
package treelist

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import groups.AdapterGroup

/**
 * Shows a list of entries, each a row or a subtree, as the flat list of their rows. Any change to
 * a subtree shown here refreshes the list.
 */
open class RecyclerAdapterBase : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    private val groups = ArrayList<AdapterGroup>()
    private var rows: List<AdapterGroup>? = null

    /**
     * Builds the flat list on first use after a change, in top-entry order, and keeps it until
     * onRowsChanged clears it.
     */
    private fun rows(): List<AdapterGroup> = rows ?: ArrayList<AdapterGroup>().also { list ->
        groups.forEach { it.collectRows(list) }
        rows = list
    }

    internal fun onRowsChanged() {
        rows = null
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows().size

    fun getItem(position: Int): AdapterGroup = rows()[position]

    /** The number of entries at the top of the list. */
    fun topCount(): Int = groups.size

    /** The top entry whose rows include [position]. */
    fun groupAt(position: Int): AdapterGroup {
        var first = 0
        for (g in groups) {
            // Counts each entry's rows by collecting them again rather than reading the cache. For
            // example, with entries of 1 and 3 rows, position 2 falls in the second entry
            // (first=1, count=3, 2 < 4).
            val count = ArrayList<AdapterGroup>().also { g.collectRows(it) }.size
            if (position < first + count) return g
            first += count
        }
        // Reached when position is at or past the total row count.
        throw IndexOutOfBoundsException("position=$position")
    }

    fun addItem(group: AdapterGroup) = insertItem(groups.size, group)

    fun insertItem(index: Int, group: AdapterGroup) {
        // Top entries have no parent, and only a TreeNode keeps the adapter link.
        group.parent = null
        (group as? TreeNode)?.adapter = this
        groups.add(index, group)
        onRowsChanged()
    }

    fun removeGroup(group: AdapterGroup) {
        // A group that isn't a top entry changes nothing and triggers no refresh.
        if (!groups.remove(group)) return
        (group as? TreeNode)?.adapter = null
        onRowsChanged()
    }

    fun clear() {
        groups.forEach { (it as? TreeNode)?.adapter = null }
        groups.clear()
        onRowsChanged()
    }

    private val viewTypes = ArrayList<Class<*>>()

    /**
     * The type number is the class's index in viewTypes, and the list only grows, so a class keeps
     * its number for the adapter's whole life.
     */
    override fun getItemViewType(position: Int): Int {
        val type = getItem(position).javaClass
        val index = viewTypes.indexOf(type)
        if (index >= 0) return index
        viewTypes.add(type)
        return viewTypes.size - 1
    }

    /**
     * The view comes from the first current row of that class, so that row's createView serves
     * every row of the class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        Holder(rows().first { it.javaClass == viewTypes[viewType] }.createView(parent))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getItem(position).bindView(holder.itemView, position)
    }
}
