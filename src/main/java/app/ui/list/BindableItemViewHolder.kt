/*
 * Item holder whose rows are filled from a category item and its index.
 */
package app.ui.list

import android.view.View
import viewmodel.CategoryViewItem

abstract class BindableItemViewHolder(itemView: View) : ItemViewHolder(itemView) {
    abstract fun bindItem(index: Int, item: CategoryViewItem)
}
