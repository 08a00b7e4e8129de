package app.cover

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The one row of a single-item list; binding hands it to the callback, which fills it from the
 * item it holds.
 */
class SingleItemViewHolder(itemView: View, private val callback: Callback) : RecyclerView.ViewHolder(itemView) {
    interface Callback {
        fun onBind(holder: SingleItemViewHolder)
    }

    private var item: Any? = null

    fun getItem(): Any? = item

    fun setItem(value: Any?) {
        item = value
    }

    fun bind() = callback.onBind(this)
}
