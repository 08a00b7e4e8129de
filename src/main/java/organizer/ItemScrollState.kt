package organizer

/**
 * Asks the view to show the item at [itemPosition] of a category: optionally scrolling the
 * category list first (centred or near the bottom), at once or after the next layout pass.
 */
class ItemScrollState(@JvmField val categoryId: String, @JvmField val itemPosition: Int) {
    @JvmField
    var scrollToCategory = false
    @JvmField
    var centerCategory = false
    @JvmField
    var immediate = false
    @JvmField
    var isScrolling = true

    override fun toString(): String = "ItemScrollState(categoryId=$categoryId, itemPosition=$itemPosition)"
}
