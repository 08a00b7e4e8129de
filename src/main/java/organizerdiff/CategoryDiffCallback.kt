/*
 * Tells DiffUtil how two versions of one category's landscape list differ. Items match by
 * landscape id, and a matched pair counts as unchanged only when the toMap() outputs are equal, so
 * a change in any mapped field rebinds that tile.
 */
package organizerdiff

import androidx.recyclerview.widget.DiffUtil
import viewmodel.CategoryViewItem

/** The item changes between two versions of a category: same landscape, same drawn state. */
class CategoryDiffCallback(private val oldCategory: CategoryViewItem, private val newCategory: CategoryViewItem) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldCategory.items.size

    override fun getNewListSize(): Int = newCategory.items.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldCategory.items[oldItemPosition].landscapeId == newCategory.items[newItemPosition].landscapeId

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val a = oldCategory.items[oldItemPosition]
        val b = newCategory.items[newItemPosition]
        return a.toMap() == b.toMap()
    }
}
