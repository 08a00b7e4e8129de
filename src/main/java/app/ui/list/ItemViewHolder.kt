package app.ui.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder that reports how many items its row represents, and its kind of row.
 */
abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract val itemCount: Int

    /** 0 for a row that has nothing to bind. */
    open fun getViewType(): Int = 0
}
