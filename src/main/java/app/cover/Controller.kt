package app.cover

import android.view.View

/** The footer row shown while more items load: a spinner. */
class Controller(itemView: View) : FooterViewHolder(itemView) {
    override fun bind() {
        itemView.visibility = View.VISIBLE
    }
}
