package organizer

/**
 * A change of one category row: updated (rebind it), removed, or a change of its items, with the
 * index of the selected item (-1 for none). isBusy and isLoading tell that the category is still
 * being worked on, so the view keeps its position.
 */
class CategoryState(@JvmField val categoryId: String) {
    @JvmField
    var updated = false
    @JvmField
    var removed = false
    @JvmField
    var selectedItemIndex = -1
    @JvmField
    var isBusy = false
    @JvmField
    var isLoading = false

    override fun toString(): String =
        "CategoryState(categoryId=$categoryId, updated=$updated, removed=$removed, selected=$selectedItemIndex)"
}
