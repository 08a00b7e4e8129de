package app.ui.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base holder that reports how many items its row represents.
 */
abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract val itemCount: Int
}
