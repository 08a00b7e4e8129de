package organizer

import viewmodel.LandscapeViewItem

/** A change of one landscape item at [position] in its category: updated or removed. */
class ItemState(@JvmField val item: LandscapeViewItem, @JvmField val position: Int) {
    @JvmField
    var updated = false
    @JvmField
    var removed = false

    val categoryId: String
        get() = item.categoryId
}
