/*
 * Row holder whose binding draws nothing itself: it passes the landscape item to the model's
 * selectItem and ignores the category and its index.
 */
package app.ui.list

import android.view.View
import id.CategoryViewModel
import viewmodel.CategoryViewItem
import viewmodel.LandscapeViewItem

class CategoryViewHolder(
        itemView: View,
        private val model: CategoryViewModel,
) : CategoryItemViewHolder(itemView) {

    override fun bindCategoryItem(categoryIndex: Int, categoryViewItem: CategoryViewItem, item: LandscapeViewItem) {
        model.selectItem(item)
    }

}
