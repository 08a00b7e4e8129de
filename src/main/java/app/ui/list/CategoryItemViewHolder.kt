/*
 * Base holder for rows bound from a category, its position and one landscape item taken from it.
 */
package app.ui.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import viewmodel.CategoryViewItem
import viewmodel.LandscapeViewItem

abstract class CategoryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bindCategoryItem(categoryIndex: Int, category: CategoryViewItem, categoryItem: LandscapeViewItem)
}
