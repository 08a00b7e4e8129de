/*
 * Backs a screen that lists the landscapes of one category. startWithArgs reads the location and
 * category from a ParcelableMap, attaches listeners to an ItemActions, a SharedEvents and an
 * InspectorFolderController, and then either publishes the items it was given or asks the
 * controller to load them. Loaded lists reach onItemsUpdated, which refills allItems and publishes
 * them through visibleItems while the loading flag tracks each reload. Selection changes, item
 * edits and results from launched screens change allItems in place and go out as index-based
 * ItemUpdate events. startWithArgs must run before anything that reads args or categoryViewItem,
 * and releaseListeners undoes the wiring.
 */
package landscape.category

import be.ItemFilter
import ce.ItemActions
import ce.SharedEvents
import ce.TestButton
import app.location.LocationManager
import events.ActivityResultData
import events.CardLaunchEvent
import controls.DialogRequest
import viewmodel.ActionModeState
import organizer.CategoryState
import viewmodel.CategoryViewItem
import he.ItemUpdate
import viewmodel.LandscapeViewItem
import app.filter.InspectorFolderController
import parcel.ParcelableMap
import rs.core.event.Event
import rs.core.event.EventListeners
import rs.core.event.EventSignal
import rs.core.event.ValueEvent
import rs.core.log
import rs.lib.mp.ui.BaseViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class CategoryItemsViewModel : BaseViewModel() {

    companion object {
        private const val TAG = "LandscapeOrganizer::CategoryItemsViewModel"
    }

    private lateinit var args: ParcelableMap
    lateinit var categoryViewItem: CategoryViewItem
    /**
     * The license state is captured when the object is built, so checkLicenseChanged can later
     * tell whether it flipped.
     */
    private var wasFree = YoModel.licenseManager.isFree()

    val groupChanged = EventSignal<DialogRequest>()
    val navigationRequest = EventSignal<CardLaunchEvent>()
    val selectedItem = EventSignal<LandscapeViewItem>()
    val itemsChanged = EventSignal<List<LandscapeViewItem>>()
    val selectedItemChanged = EventSignal<LandscapeViewItem>()
    val stateChanged = EventSignal<ActionModeState>()
    val itemUpdates = EventSignal<ItemUpdate>()
    val surpriseIdChanged = EventSignal<String>()
    val unlockedItem = EventSignal<LandscapeViewItem>()

    private val loading = ValueEvent(false)
    val loadingState: ValueEvent<Boolean>
        get() = loading

    val visibleItems = ValueEvent<List<LandscapeViewItem>?>(null)

    private val landscapeCategoryModel = InspectorFolderController("LandscapeCategory")

    /**
     * Working list behind visibleItems; every ItemUpdate index refers to a position in this list.
     */
    private val allItems = ArrayList<LandscapeViewItem>()

    /**
     * Read once, on first access, from categoryViewItem, so it throws if read before startWithArgs
     * or if the parsed item has no categoryId.
     */
    val categoryId: String by lazy { checkNotNull(categoryViewItem.categoryId) }
    val locationId: String
        get() {
            // Throws if startWithArgs stored args without a "locationId" entry.
            return checkNotNull(args.getString("locationId"))
        }

    val isGeoLocation: Boolean
        get() {
            return args.getBoolean("isGeoLocation")
        }

    private val itemActions = ItemActions()
    private val sharedEvents = SharedEvents()

    // Keeps the selection in sync with the landscape of the current location
    private val listener: (Event) -> Unit = listener@{
        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId)
        val current = allItems.firstOrNull { it.isSelected }
        if (current?.landscapeId == landscapeId) {
            return@listener
        }
        val item = allItems.firstOrNull { it.landscapeId == landscapeId }
        if (item != null) {
            log(TAG, "onLocationManagerChange: item=$item")
            selectItem(item)
        } else {
            clearSelection()
        }
    }

    private fun mapResultCode(code: Int): Int {
        // Re-codes navigation requests coming from itemActions. For example, a request with code 1
        // is dispatched as 2, which onActivityResult sends to navigateToStore. Any other code
        // throws.
        return when (code) {
            1 -> 2
            else -> throw Error("Unexpected code $code")
        }
    }

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private fun onCategoryUpdated(state: CategoryState) {
        log(TAG, "onCategoryUpdated:")
        // While the controller reports loading, it waits; the finished state then pulls the
        // controller's current list.
        if (state.isLoading) {
            return
        }
        onItemsUpdated(checkNotNull(landscapeCategoryModel.items.value))
    }

    private fun onItemsUpdated(items: List<CategoryViewItem>) {
        log(TAG, "onItemsUpdated: count=${items.size}")
        // An empty list ends loading and leaves the current items as they are.
        if (items.isEmpty()) {
            loading.value = false
            return
        }
        val tmp = items.firstOrNull() { item ->
            item.key == categoryViewItem.key
        }
        // A missing category only counts as "not yet loaded" while the controller is loading.
        // Otherwise checkNotNull below throws.
        if (tmp == null && landscapeCategoryModel.isLoading()) {
            // items are still loading
            return
        }
        val categoryViewItem = checkNotNull(tmp)
        // An updating category is skipped without clearing loading, so the spinner stays until a
        // later update arrives.
        if (categoryViewItem.isUpdating) return
        val currentItems = visibleItems.value
        val updatedItems = categoryViewItem.items
        // Identical items only end loading, so observers are not notified again.
        if (currentItems == updatedItems) {
            loading.value = false
            return
        }
        categoryViewItem.items = categoryViewItem.items
        loading.value = false
        // The matched instance replaces the stored category, and its items become the new contents
        // of allItems.
        this.categoryViewItem = categoryViewItem
        allItems.clear()
        allItems.addAll(categoryViewItem.items)
        visibleItems.value = allItems
    }

    private fun onItemSelectResult(result: ActivityResultData) {
        // The license check runs before any result code is looked at, so a change reloads the list
        // even for results that return early below.
        if (checkLicenseChanged()) {
            resetItems()
        }
        when (result.resultCode) {
            11 -> return
        }
        val itemJson = result.data.getString("item") ?: return
        val item: LandscapeViewItem = LandscapeViewItem.fromJson(itemJson)
        // Codes 12 and 14 are handled only after the "item" entry exists. Code 14 also requires
        // "surprise_id" and throws without it.
        when(result.resultCode) {
            12 -> return
            14 -> {
                surpriseIdChanged.dispatch(
                    checkNotNull(result
                        .data
                        .getString("surprise_id")))
                return
            }
        }
        // An unlocked landscape is reported on its own and is not selected.
        if (result.data.optBoolean("landscape_unlocked", false)) {
            unlockedItem.dispatch(item)
            return
        }
        selectItem(item)
        selectedItem.dispatch(item)
    }

    private fun onLandscapeEditResult(editLandscapeId: String?) {
        log(TAG, "onLandscapeEditResult ${editLandscapeId}")
        // A null id means no edit to follow, so nothing reloads.
        val landscapeId = editLandscapeId ?: return
        loading.value = true
        // The one-shot listener is attached before loadItems starts the reload. It reports the
        // edited landscape from the item list that comes next, if that landscape is in it.
        visibleItems.once { items ->
            if (items != null) {
                val item = items.firstOrNull { it.landscapeId == landscapeId }
                if (item != null) {
                    selectedItemChanged.dispatch(item)
                }
            }
        }
        loadItems()
    }

    private fun clearSelection() {
        // Only the first selected item is cleared. Its index is sent so the view can refresh that
        // single row.
        val selectedIndex = allItems.indexOfFirst { it.isSelected }
        if (selectedIndex != -1) {
            val selectedItem = allItems[selectedIndex]
            selectedItem.isSelected = false
            itemUpdates.dispatch(ItemUpdate.create(selectedIndex, selectedItem))
        }
    }

    private fun selectItem(item: LandscapeViewItem) {
        // Clearing first means this path leaves only the given item flagged, with one update for
        // the old row and one for the new row.
        clearSelection()
        val index = allItems.indexOfFirst { it.landscapeId == item.landscapeId }
        allItems[index].isSelected = true
        itemUpdates.dispatch(
            ItemUpdate.create(
                index, allItems[index]
            )
        )
    }

    private fun resetItems() {
        visibleItems.value = emptyList()
        loadItems()
    }

    /**
     * Returns true once per flip and stores the new state, so the next call returns false until
     * the license changes again.
     */
    private fun checkLicenseChanged(): Boolean {
        val changed = wasFree != YoModel.licenseManager.isFree()
        if (changed) {
            wasFree = YoModel.licenseManager.isFree()
        }
        return changed
    }

    private fun applyItemUpdate(update: ItemUpdate) {
        // Updates for other categories arrive on the same listener and are dropped here.
        if (update.categoryKey != categoryViewItem.key) return
        if (update.replaceItem) {
            allItems[update.index] = update.item
        }
        // The category keeps pointing at allItems, so later long-clicks pass the current items to
        // setSelectedCategories. The update is forwarded even when nothing was replaced.
        categoryViewItem.items = allItems
        itemUpdates.dispatch(update)
    }

    private fun loadItems() {
        log(TAG, "loadItems")
        // Loading stays true until onItemsUpdated ends it.
        loading.value = true
        landscapeCategoryModel.load()
    }

    fun setPage(index: Int) {
        itemActions.setPage(index)
    }

    fun onActivityResult(result: ActivityResultData) {
        // Request code 1 comes from onItemClick launches. Code 2 is the code that mapResultCode
        // gives to itemActions navigation requests.
        when (result.requestCode) {
            1 -> {
                onItemSelectResult(result)
            }
            2 -> {
                navigateToStore()
            }
            else -> {
                throw Error("Unknown request code ${result.requestCode}")
            }
        }
    }

    fun isEditable() = false

    fun navigateBack() {
        itemActions.navigateBack()
    }

    fun navigateForward() {
        itemActions.navigateForward()
    }

    override fun onDispose() {
        releaseListeners()
    }

    /**
     * Called from onDispose. It also removes the location listener that startWithArgs added last.
     */
    fun releaseListeners() {
        sharedEvents.dispose()

        landscapeCategoryModel.dispose()
        itemActions.dispose()

        groupChanged.dispose()
        stateChanged.dispose()
        itemUpdates.dispose()
        loading.dispose()
        visibleItems.dispose()
        surpriseIdChanged.dispose()

        navigationRequest.dispose()
        selectedItem.dispose()
        selectedItemChanged.dispose()
        unlockedItem.dispose()

        locationManager.onChange.removeListener(listener)
    }

    fun showItemInfo(item: LandscapeViewItem) {
        // Only info items open the info view; other items are ignored.
        if (!item.isInfoItem) {
            return
        }
        landscapeCategoryModel.showItemInfo(item)
    }

    fun onItemClick(position: Int, item: LandscapeViewItem) {
        log(TAG, "onItemClick: $item")
        if (item.isInfoItem) {
            return
        }
        // In action mode a click toggles selection instead of launching. Request code 1 routes the
        // launched screen's result to onItemSelectResult.
        if (itemActions.actionModeState.value.isActive) {
            itemActions.toggleSelection(position, item)
            return
        }
        val event = CardLaunchEvent()
        event.requestCode = 1
        event.args = TestButton.buildArgs(
            locationId,
            isGeoLocation,
            item
        )
        navigationRequest.dispatch(event)
    }

    fun onItemLongClick(position: Int, viewItem: LandscapeViewItem): Boolean {
        val stateEvent: ActionModeState = itemActions.actionModeState.value
        // Selection starts only on a selectable item when action mode is not already active. The
        // return value reports whether the long click was consumed.
        if (viewItem.isSelectable && !stateEvent.isActive) {
            itemActions.setSelectedCategories(
                mapOf(categoryViewItem.key to categoryViewItem)
            )
            itemActions.startSelection(
                position,
                viewItem)
            return true
        }
        return false
    }

    fun navigateToStore() {
        itemActions.openStore()
    }

    fun startWithArgs(args: ParcelableMap) {
        this.args = args
        // If "categoryItem" is missing, the fallback string is parsed instead.
        val categoryItem = CategoryViewItem.fromJson(args.optString("categoryItem", "[]"))
        categoryViewItem = categoryItem
        log(TAG, "startWithArgs: $categoryId")

        // One listener serves both itemActions and the controller, so updates from either source
        // pass through applyItemUpdate.
        val dispatchItemUpdate = EventListeners.create { update: ItemUpdate ->
            applyItemUpdate(update)
        }
        itemActions.itemUpdated.add(dispatchItemUpdate)

        landscapeCategoryModel.itemUpdated.add(dispatchItemUpdate)
        landscapeCategoryModel.setFilter(ItemFilter())

        landscapeCategoryModel.items.addListener { items ->
            onItemsUpdated(checkNotNull(items))
        }
        landscapeCategoryModel.setOnStateChanged { state ->
            onCategoryUpdated(state)
        }
        itemActions.actionModeState.add(EventListeners.create { state ->
            stateChanged.dispatch(state)
        })

        itemActions.loadingChanged.addListener { isLoading ->
            loading.value = isLoading
        }
        itemActions.navigationRequested.addListener { event ->
            val mappedEvent = event.copy()
            mappedEvent.requestCode = mapResultCode(mappedEvent.requestCode)
            navigationRequest.dispatch(mappedEvent)
        }
        itemActions.dialogRequested.addListener { panel ->
            groupChanged.dispatch(panel)
        }
        itemActions.itemsChanged.addListener { items ->
            itemsChanged.dispatch(items)
        }
        // Whether an item can be edited is decided by the controller, not by isEditable, which
        // always returns false.
        itemActions.setEditablePredicate { item ->
            landscapeCategoryModel.isItemEditable(item)
        }

        sharedEvents.navigationRequested.addListener { event ->
            navigationRequest.dispatch(event)
        }
        sharedEvents.editResult.addListener { event ->
            onLandscapeEditResult(event.landscapeId)
        }


        // A category that arrives without items triggers a load. Otherwise its items are published
        // at once, and any item lacking landscapeInfo gets it from LandscapeInfoCollection, which
        // may still leave it null.
        if (categoryViewItem.items.isEmpty()) {
            loadItems()
        } else {
            log(TAG, "onItemsUpdated: count=${categoryViewItem.items.size}")
            loading.value = false
            for (item in categoryViewItem.items) {
                if (item.landscapeInfo == null) {
                    item.landscapeInfo = LandscapeInfoCollection.getOrNull(item.landscapeId)
                }
            }
            allItems.addAll(categoryViewItem.items)
            visibleItems.value = allItems
        }

        // Added after allItems is filled, so the first location change already has items to match.
        locationManager.onChange.addListener(listener)
    }
}
