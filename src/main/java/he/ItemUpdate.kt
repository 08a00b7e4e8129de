package he

import viewmodel.LandscapeViewItem

/**
 * A change of the item at [index] of the category [categoryKey]; with replaceItem the item takes
 * the place of the one there.
 */
class ItemUpdate(val categoryKey: String, val index: Int, val item: LandscapeViewItem, val replaceItem: Boolean) {
    companion object {
        /** A redraw of the item at [index] of its own category. */
        fun create(index: Int, item: LandscapeViewItem): ItemUpdate = ItemUpdate(item.categoryId, index, item, false)
    }
}
