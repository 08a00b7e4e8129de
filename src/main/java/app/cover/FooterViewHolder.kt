/*
 * Base holder for footer rows; adapters call bind to fill them.
 */
package app.cover

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()
}
