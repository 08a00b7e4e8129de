package be

import app.filter.ListFilter
import viewmodel.CategoryViewItem

/**
 * Keeps the landscapes a category screen can show: placeholders are dropped, and so is a
 * category left with nothing to show.
 */
class ItemFilter : ListFilter {
    override fun filter(items: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        val result = ArrayList<CategoryViewItem>()
        for (category in items) {
            val kept = category.items.filter { !it.isPlaceholder }
            if (kept.isEmpty()) continue
            category.items = kept
            result.add(category)
        }
        return result
    }
}
