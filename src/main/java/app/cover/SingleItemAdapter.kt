/*
 * Provides a list with exactly one row. The view and holder are inflated once and returned on
 * every onCreateViewHolder call, and the holder is marked non-recyclable. Binding happens only
 * once until reset clears the flag and asks for row 0 to be rebound. A recycled holder has its
 * item cleared with setItem(null).
 */
package app.cover

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import resource.ListLayoutIds
import views.ViewUtils

class SingleItemAdapter(private val callback: SingleItemViewHolder.Callback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    private var itemView: View? = null
    private var holder: SingleItemViewHolder? = null
    private var bound = false
    override fun getItemCount(): Int {
        return 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SingleItemViewHolder {
        // Only the first call inflates; later calls return the same holder regardless of parent or
        // view type.
        if (itemView == null) {
            itemView = ViewUtils.layoutInflater(parent)
                .inflate(ListLayoutIds.singleItem, parent, false)
            holder = SingleItemViewHolder(checkNotNull(itemView), callback)
            // Keep the single holder out of the recycled pool
            holder!!.setIsRecyclable(false)
        }
        return checkNotNull(holder)
    }

    fun bindHolder(holder: SingleItemViewHolder, position: Int) {
        // Repeated binds from the RecyclerView are skipped, so the holder is filled only once per
        // reset.
        if (!bound) {
            bound = true
            holder.bind()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as SingleItemViewHolder, position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun recycleHolder(holder: SingleItemViewHolder) {
        holder.setItem(null)
        super.onViewRecycled(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        recycleHolder(holder as SingleItemViewHolder)
    }

    fun reset() {
        bound = false
        // Clearing the flag first lets the rebind triggered by notifyItemChanged call bind again.
        notifyItemChanged(0)
    }
}
