package ce

import controls.DialogRequest
import events.CardLaunchEvent
import he.ItemUpdate
import rs.core.event.EventSignal
import rs.core.event.ObservableValue
import viewmodel.ActionModeState
import viewmodel.CategoryViewItem
import viewmodel.LandscapeViewItem

/**
 * What the user does with the items of a category screen: selecting them (a long press starts the
 * selection, clicks then toggle items, the last one deselected ends it), paging through them, and
 * going to the store. Items that may be edited are also offered for deletion.
 */
class ItemActions {
    val actionModeState = ObservableValue(ActionModeState.INACTIVE)
    val itemUpdated = EventSignal<ItemUpdate>()
    val loadingChanged = EventSignal<Boolean>()
    val navigationRequested = EventSignal<CardLaunchEvent>()
    val dialogRequested = EventSignal<DialogRequest>()
    val itemsChanged = EventSignal<List<LandscapeViewItem>>()

    private var isEditable: (LandscapeViewItem) -> Boolean = { false }
    private var categories: Map<String, CategoryViewItem> = emptyMap()
    private val selected = LinkedHashSet<String>()
    var page = 0
        private set

    fun setEditablePredicate(predicate: (LandscapeViewItem) -> Boolean) {
        isEditable = predicate
    }

    fun setSelectedCategories(categories: Map<String, CategoryViewItem>) {
        this.categories = categories
    }

    fun startSelection(position: Int, item: LandscapeViewItem) {
        selected.clear()
        toggleSelection(position, item)
    }

    fun toggleSelection(position: Int, item: LandscapeViewItem) {
        if (!selected.remove(item.landscapeId)) selected.add(item.landscapeId)
        item.isSelected = selected.contains(item.landscapeId)
        itemUpdated.dispatch(ItemUpdate(item.categoryId, position, item, false))
        updateActionMode()
    }

    private fun updateActionMode() {
        if (selected.isEmpty()) {
            actionModeState.setValue(ActionModeState.INACTIVE)
            return
        }
        val items = categories.values.flatMap { it.items }.filter { selected.contains(it.landscapeId) }
        var flags = ActionModeState.FLAG_SELECT_ALL
        if (items.isNotEmpty() && items.all(isEditable)) flags = flags or ActionModeState.FLAG_DELETE
        actionModeState.setValue(ActionModeState(true, flags, selected.size))
    }

    fun setPage(index: Int) {
        page = index
    }

    fun navigateBack() {
        if (page > 0) page--
    }

    fun navigateForward() {
        page++
    }

    /** Asks for the store, under request code 1. */
    fun openStore() {
        navigationRequested.dispatch(CardLaunchEvent().also { it.requestCode = 1 })
    }

    fun dispose() {
        actionModeState.dispose()
        itemUpdated.dispose()
        loadingChanged.dispose()
        navigationRequested.dispose()
        dialogRequested.dispose()
        itemsChanged.dispose()
    }
}
