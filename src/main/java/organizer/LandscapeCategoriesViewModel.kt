/*
 * Keeps the organizer's whole list as one value that updateCategories rebuilds from scratch:
 * native row, optional banner, the user's row, the create row, then the showcase and random
 * filters. It then marks each item's selection and republishes the selected landscape's toolbar
 * state. start() has to run first: it sets the params, restores the saved selection and user ids,
 * and on its first call subscribes to the showcase and loads missing manifests. Clicks become
 * requests that go to the view through nullable callbacks. Most also go to private signals for the
 * television screen. Every path that ends the organizer goes through finish and onResultCallback.
 */
package organizer

import android.content.Intent
import app.filter.RandomCategoryProvider
import app.landscape.ShareLandscapeTask
import app.filter.ShowcaseViewItemRepository
import app.localization.Localizer
import app.storage.Permission
import app.editor.SkyEraserResult
import ce.SharedEvents
import controls.DialogRequest
import events.ActivityResultData
import events.CardLaunchEvent
import hostui.PurchaseRequest
import landscape.category.CategoryArgsFactory
import loading.LoadState
import parcel.ParcelableMap
import params.OrganizerParams
import permission.PermissionCallback
import resultcode.ResultCodes
import rs.core.event.EventSignal
import rs.core.event.ObservableValue
import rs.core.log
import rs.lib.mp.ui.BaseViewModel
import rs.lib.mp.ui.ToastMessage
import uistate.LandscapeType
import uistate.LoadingState
import uistate.LoadingStateItem
import uistate.PermissionRequest
import uistate.PhotoEditorRequest
import uistate.ProgressDialogState
import viewmodel.CategoryViewItem
import viewmodel.LandscapeViewItem
import viewmodel.UnlockDialogState
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import viewmodel.ActionModeState as SelectionState

/**
 * The landscape organizer: lists the landscapes by category (the native ones, the user's own,
 * the catalogue's showcase groups and the random landscape), keeps the selected landscape, and
 * turns the user's clicks into requests for its view (dialogs, pickers, editors, the landscape
 * card, purchases). It ends with a [LandscapeOrganizerResult]: 10 with the chosen landscape, or
 * 11.
 */
class LandscapeCategoriesViewModel : BaseViewModel() {
    /** The rows of the organizer, in display order. */
    val categories = ObservableValue<List<CategoryViewItem>?>(null)

    /**
     * Rebuilt by updateLandscapeState after each rebuild or selection change, holding the selected
     * item (or null) and its menu.
     */
    @JvmField
    val landscapeState = ObservableValue<LandscapeState?>(null)

    /**
     * True only while the selected id is found in the current rows, so an id dropped from every
     * row reads false.
     */
    @JvmField
    val isLandscapeSelected = ObservableValue(false)

    /**
     * One event per row the landscape appears in, each with updated set, so a landscape in two
     * rows is announced twice.
     */
    @JvmField
    val itemStateChanged = EventSignal<ItemState>()

    /** The selection (action) mode over the user's landscapes. */
    val actionModeState = ObservableValue(SelectionState.INACTIVE)

    /**
     * Fired by both the create button and the create link, each with a new
     * ProgressDialogState(true).
     */
    @JvmField
    val createLandscapeRequested = EventSignal<CreateLandscapeRequest>()

    /**
     * Carries the type list built by onCreateLandscapeInfoClick; the chosen index comes back
     * through onLandscapeTypeSelected.
     */
    @JvmField
    val landscapeTypesRequested = EventSignal<ProgressDialogState>()

    /**
     * The selected item's name, or the localized "Landscapes" when nothing is selected or its name
     * is null.
     */
    @JvmField
    val titleChanged = EventSignal<String>()

    @JvmField
    val storageRationaleRequested = EventSignal<Int>()

    /** Asks to hand a landscape's share intent to the share sheet. */
    @JvmField
    val shareRequested = EventSignal<Intent>()

    /**
     * Only set by onShowcaseDismissed, always with scrollTo false; scrolling either list sets it
     * too.
     */
    val createLandscapeEvent = ObservableValue<CreateLandscapeEvent?>(null)

    /** Asks to show one category in full, with the arguments of its screen. */
    val moreClickEvent = EventSignal<ParcelableMap?>()

    /**
     * Runs after each rebuild, on entering or leaving selection mode and on configuration change,
     * so the view rebinds all rows.
     */
    @JvmField
    var onCategoriesChanged: (() -> Unit)? = null
    @JvmField
    var onCategoryStateChanged: ((CategoryState) -> Unit)? = null
    @JvmField
    var onPermissionRequest: ((PermissionRequest) -> Unit)? = null
    /**
     * Receives every request passed through request(); the view reports completion with
     * onActionHandled.
     */
    @JvmField
    var onActionRequest: ((PhotoEditorRequest) -> Unit)? = null
    /**
     * Fired with REQUEST_PURCHASE when a locked item is clicked; the outcome returns through
     * onPurchaseFinished.
     */
    @JvmField
    var onPurchaseRequest: ((PurchaseRequest) -> Unit)? = null

    /**
     * Only invoked by onProgressCancel, always with loading false. These callbacks are not cleared
     * by onViewDestroyed.
     */
    var onLoadingStateChange: ((LoadingState) -> Unit)? = null
    var onToast: ((ToastMessage) -> Unit)? = null
    var onScrollToCategory: ((Int) -> Unit)? = null
    /**
     * Receives the same state object that scrollSignal dispatches.
     */
    var onItemScrollState: ((ItemScrollState) -> Unit)? = null
    var onUnlockState: ((UnlockState) -> Unit)? = null
    /**
     * Shows the delete confirmation; onConfirm performs the removal.
     */
    var onConfirmDialog: ((ProgressDialogState) -> Unit)? = null
    /**
     * Shows the showcase footer as loading or failed.
     */
    var onFooterState: ((LoadingStateItem) -> Unit)? = null
    /**
     * Receives every result built by finish.
     */
    var onResultCallback: ((LandscapeOrganizerResult) -> Unit)? = null
    var onRemoveRequest: (() -> Unit)? = null

    // The television screen observes the same state through these.
    private val categoryStateSignal = EventSignal<CategoryState>()
    /**
     * Dispatched with a null payload after every rebuild; observeCategoriesLoaded drops the
     * payload.
     */
    private val categoriesLoadedSignal = EventSignal<Any?>()
    /**
     * Carries the showcase's loading flag on each showcase change.
     */
    private val loadingSignal = EventSignal<LoadingState>()
    /**
     * Dispatched together with the purchase request for a locked item.
     */
    private val unlockSignal = EventSignal<UnlockDialogState>()
    /**
     * Carries the same args as the card request from openCard.
     */
    private val cardLaunchSignal = EventSignal<CardLaunchEvent>()
    /**
     * Mirrors onItemScrollState for the television screen.
     */
    private val scrollSignal = EventSignal<ItemScrollState>()

    /** The selected landscape and whether the list is in selection mode. */
    class OrganizerState {
        // Only code in this module can change it, through setSelectedLandscapeId.
        private var selectedLandscapeId: String? = null

        // While true, an item's isSelected comes from selectedIds instead of the single selected
        // landscape.
        @JvmField
        var isSelectionMode = false

        fun getSelectedLandscapeId(): String? = selectedLandscapeId

        internal fun setSelectedLandscapeId(id: String?) {
            selectedLandscapeId = id
        }
    }

    /**
     * Stays the same instance for the view model's life; the view reads it through
     * getOrganizerState.
     */
    private val organizerState = OrganizerState()
    /**
     * Holds no location until start or reinitialize replaces it.
     */
    private var params = OrganizerParams(null, null, false)
    /**
     * Guards the one-time showcase subscription and disk scan in start.
     */
    private var isStarted = false
    /**
     * Null before start and after dispose; updateCategories then skips the showcase filter.
     */
    private var showcase: ShowcaseViewItemRepository? = null
    private val random = RandomCategoryProvider()
    /**
     * Insertion-ordered, so sharing uses the first id the user selected.
     */
    private val selectedIds = LinkedHashSet<String>()
    /**
     * Reported in the result so the caller knows the user's landscapes changed.
     */
    private var isModified = false
    /**
     * The last request sent to the view, kept so a permission callback or onPendingRetry can send
     * it again.
     */
    private var pendingRequest: PhotoEditorRequest? = null
    /**
     * The locked item waiting for a purchase result.
     */
    private var pendingUnlockItem: LandscapeViewItem? = null
    /**
     * The list that a types dialog index refers to; empty until the dialog is first built.
     */
    private var landscapeTypes: Array<LandscapeType> = emptyArray()

    /** The user's landscapes (those in the user's storage and those created here), shown in the user's category. */
    private val authorIds = ArrayList<String>()

    /**
     * When its callback runs, it re-sends whatever request is still pending.
     */
    private val storagePermissionRequest = PermissionRequest(123, arrayOf(Permission.STORAGE), PermissionCallback { retryPending() })
    /**
     * Same retry as the storage request, under its own request code.
     */
    private val restorePermissionRequest = PermissionRequest(124, arrayOf(Permission.STORAGE), PermissionCallback { retryPending() })

    /**
     * Kept in a field so onDispose can remove this same listener instance.
     */
    private val showcaseListener: (LoadState<List<CategoryViewItem>>) -> Unit = { onShowcaseChanged(it) }

    fun getOrganizerState(): OrganizerState = organizerState

    fun getStoragePermissionRequest(): PermissionRequest = storagePermissionRequest

    fun getRestorePermissionRequest(): PermissionRequest = restorePermissionRequest

    val selectedLandscapeId: String?
        get() = organizerState.getSelectedLandscapeId()

    /**
     * A saved selection wins over the params: saved "b" with params "a" selects "b". Either may be
     * null.
     */
    fun start(params: OrganizerParams, savedState: ParcelableMap?) {
        this.params = params
        val savedId = savedState?.getString("selectedLandscapeId")
        organizerState.setSelectedLandscapeId(savedId ?: params.selectedLandscapeId)
        // Splitting "x,y" gives x and y; an empty saved string splits to one empty entry, which
        // the filter drops.
        savedState?.getString("authorIds")?.split(",")?.filter { it.isNotEmpty() }?.let { authorIds.addAll(it) }
        // Later calls skip the subscription and disk scan and only rebuild and scroll.
        if (!isStarted) {
            isStarted = true
            // The listener is added as the repository is created, so no showcase change before
            // that is missed.
            showcase = ShowcaseViewItemRepository().also { it.getChangeEvent().add(showcaseListener) }
            // The user's landscapes made before, kept in the user's storage.
            YoModel.landscapeManager.diskRepo.listLandscapeIds().filterNot { authorIds.contains(it) }.let { authorIds.addAll(it) }
            // Their names are in their manifests: read them, and list the landscapes with them.
            authorIds.filter { LandscapeInfoCollection.getOrNull(it)?.hasManifest != true }.forEach { id ->
                val task = LandscapeManifestLoadTask(id)
                // Runs once per task; a failed load leaves the item's name null and does not
                // trigger a rebuild.
                task.onFinishSignal.once { if (task.isSuccess) updateCategories() }
                task.start()
            }
        }
        updateCategories()
        // Not immediate, so the view may scroll after the next layout pass.
        scrollToSelected(immediate = false)
    }

    /**
     * Written in the same keys and comma-joined form that start reads back.
     */
    fun saveInstanceState(state: ParcelableMap) {
        state.putString("selectedLandscapeId", selectedLandscapeId)
        state.putString("authorIds", authorIds.joinToString(","))
    }

    /** Whether the organizer must be built anew for [initInfo]: its location differs. */
    fun needsRestart(initInfo: OrganizerParams): Boolean = isStarted && initInfo.locationId != params.locationId

    /**
     * Same as reinitialize.
     */
    fun restore(initInfo: OrganizerParams) = reinitialize(initInfo)

    /**
     * A null selection in initInfo keeps the current one. Selection mode closes before the
     * rebuild, so flags follow the single selection.
     */
    fun reinitialize(initInfo: OrganizerParams) {
        params = initInfo
        if (initInfo.selectedLandscapeId != null) {
            organizerState.setSelectedLandscapeId(initInfo.selectedLandscapeId)
        }
        closeSelectionMode()
        updateCategories()
        scrollToSelected(immediate = false)
    }

    fun reload() {
        updateCategories()
    }

    // -- categories

    private fun updateCategories() {
        // Before filtering, with a free license, no hide flag and no own landscapes, the rows are
        // native, banner and create_landscape.
        val list = ArrayList<CategoryViewItem>()
        list.add(createNativeCategory())
        if (isBannerEnabled()) list.add(CategoryViewItem("banner", ""))
        val author = createAuthorCategory()
        // The user's row is left out while it has no items.
        if (author.items.isNotEmpty()) list.add(author)
        list.add(CategoryViewItem("create_landscape", Localizer.get("Create landscape")))
        val withShowcase = showcase?.filter(list) ?: list
        // The random filter runs on the showcase filter's output, so it sees the showcase rows.
        val result = random.filter(withShowcase.toMutableList()).toMutableList()
        // A trailing loading row shows only while the showcase load is in progress.
        if (showcase?.getChangeEvent()?.getValue()?.isLoading() == true) {
            result.add(CategoryViewItem("loading", "").apply { isLoading = true })
        }
        // Flags are recomputed on each rebuild because the rows hold freshly built items.
        for (category in result) {
            for (item in category.items) updateItemFlags(item)
        }
        categories.setValue(result)
        // Must follow setValue, since the landscape state looks the selection up in the new rows.
        updateLandscapeState()
        onCategoriesChanged?.invoke()
        categoriesLoadedSignal.dispatch(null)
    }

    /**
     * One item per id in authorIds, in that order; the name stays null until the manifest is
     * loaded.
     */
    private fun createAuthorCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Localizer.get("My landscapes"))
        category.isEditable = true
        category.items = authorIds.map { id ->
            val info = LandscapeInfoCollection.getOrNull(id)
            LandscapeViewItem("author", id).apply {
                name = info?.takeIf { it.hasManifest }?.manifest?.name
                landscapeInfo = info
                isSelectable = true
            }
        }
        return category
    }

    /**
     * Shown only on a free license and only when the remote config does not set
     * hide_landscape_banner.
     */
    private fun isBannerEnabled(): Boolean =
        YoModel.licenseManager.isFree && !YoModel.remoteConfig.getBoolean("hide_landscape_banner")

    /**
     * In selection mode with selectedIds {a}, only a is marked; otherwise only the item equal to
     * selectedLandscapeId is.
     */
    private fun updateItemFlags(item: LandscapeViewItem) {
        item.isSelected = if (organizerState.isSelectionMode) {
            selectedIds.contains(item.landscapeId)
        } else {
            item.landscapeId == selectedLandscapeId
        }
    }

    /**
     * An error is a state that is not initial, loading or successful. The list is rebuilt only
     * once loading stops, while the footer and loading signal update every time.
     */
    private fun onShowcaseChanged(state: LoadState<List<CategoryViewItem>>) {
        val error = !state.isInitial() && !state.isLoading() && !state.isSuccess()
        onFooterState?.invoke(LoadingStateItem(state.isLoading(), error))
        loadingSignal.dispatch(LoadingState(state.isLoading()))
        if (!state.isLoading()) updateCategories()
    }

    fun onFooterClick() {
        // The result arrives later through showcaseListener.
        showcase?.loadMore()
    }

    /**
     * Returns the first match in row order, with its index inside that row; null before the first
     * rebuild.
     */
    private fun findItem(landscapeId: String?): Pair<Int, LandscapeViewItem>? {
        for (category in categories.getValue() ?: return null) {
            val index = category.items.indexOfFirst { it.landscapeId == landscapeId }
            if (index != -1) return Pair(index, category.items[index])
        }
        return null
    }

    /**
     * Re-flags and announces every occurrence of the id across all rows.
     */
    private fun notifyItemChanged(landscapeId: String?) {
        val categories = categories.getValue() ?: return
        for (category in categories) {
            category.items.forEachIndexed { index, item ->
                if (item.landscapeId == landscapeId) {
                    updateItemFlags(item)
                    itemStateChanged.dispatch(ItemState(item, index).apply { updated = true })
                }
            }
        }
    }

    // -- selection

    private fun setSelectedLandscape(landscapeId: String?) {
        val oldId = selectedLandscapeId
        // Reselecting the current landscape sends no events.
        if (oldId == landscapeId) return
        organizerState.setSelectedLandscapeId(landscapeId)
        // Both ids are announced so the old item loses its highlight and the new one gains it.
        notifyItemChanged(oldId)
        notifyItemChanged(landscapeId)
        updateLandscapeState()
    }

    /**
     * Edit appears for local, content-URL or remote ids. Surprise appears when the loaded manifest
     * has a surprise menu, so an id matching neither gets an empty menu.
     */
    private fun updateLandscapeState() {
        val item = findItem(selectedLandscapeId)?.second
        isLandscapeSelected.setValue(item != null)
        val entries = ArrayList<MenuEntry>()
        if (item != null) {
            val id = item.landscapeId
            if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id) || LandscapeInfo.isRemote(id)) {
                entries.add(MenuEntry(ACTION_EDIT, true))
            }
            val info = LandscapeInfoCollection.getOrNull(id)
            if (info != null && info.hasManifest && info.manifest.surpriseMenuUi != null) {
                entries.add(MenuEntry(ACTION_SURPRISE, true))
            }
        }
        landscapeState.setValue(LandscapeState(item, ActionModeState(item != null, ActionModeState.Menu(entries))))
        titleChanged.dispatch(item?.name ?: Localizer.get("Landscapes"))
    }

    /**
     * Scrolls to the first row holding the selection; does nothing if no row holds it.
     */
    private fun scrollToSelected(immediate: Boolean) {
        val categories = categories.getValue() ?: return
        for (category in categories) {
            val index = category.items.indexOfFirst { it.landscapeId == selectedLandscapeId }
            if (index == -1) continue
            val state = ItemScrollState(category.id, index)
            state.scrollToCategory = true
            state.immediate = immediate
            onItemScrollState?.invoke(state)
            scrollSignal.dispatch(state)
            return
        }
    }

    /** Selects the landscape and ends the organizer with it. */
    private fun chooseLandscape(landscapeId: String) {
        // Selecting first makes the result carry this id.
        setSelectedLandscape(landscapeId)
        finish(ResultCodes.OK)
    }

    /**
     * The result always reports the current selection and isModified; surpriseId is null unless a
     * surprise was picked.
     */
    private fun finish(resultCode: Int, surpriseId: String? = null) {
        val result = LandscapeOrganizerResult(resultCode)
        result.selectedLandscapeId = selectedLandscapeId
        result.isLandscapeModified = isModified
        result.surpriseId = surpriseId
        onResultCallback?.invoke(result)
    }

    fun selectItem(item: LandscapeViewItem) = chooseLandscape(item.landscapeId)

    /**
     * Only highlights the item; unlike selectItem it does not end the organizer.
     */
    fun onSelectedItemChanged(item: LandscapeViewItem) = setSelectedLandscape(item.landscapeId)

    fun onItemClick(position: Int, item: LandscapeViewItem) {
        log(TAG, "onItemClick: $item")
        // In selection mode a click toggles selection, even on locked or info items.
        if (organizerState.isSelectionMode) {
            toggleSelection(item)
            return
        }
        if (item.isInfoItem) return
        if (item.isLocked) {
            requestUnlock(item)
            return
        }
        chooseLandscape(item.landscapeId)
    }

    fun onItemLongClick(position: Int, item: LandscapeViewItem): Boolean {
        // Returns false, leaving the click unconsumed, for unselectable items or when selection
        // mode is already on.
        if (!item.isSelectable || organizerState.isSelectionMode) return false
        startSelectionMode()
        toggleSelection(item)
        return true
    }

    /** The item's action button opens its landscape card. */
    fun onItemActionClick(item: LandscapeViewItem) = openCard(item)

    /** On television, focus moves the card into view, and a click opens the card. */
    fun selectLandscape(position: Int, item: LandscapeViewItem) = openCard(item)

    /**
     * The position is unused by onItemClick, so 0 is passed.
     */
    fun activateLandscape(item: LandscapeViewItem) = onItemClick(0, item)

    private fun openCard(item: LandscapeViewItem) {
        val args = ParcelableMap()
        args.putString("item", item.toJson())
        args.putString("landscapeId", item.landscapeId)
        args.putString("locationId", params.locationId)
        args.putBoolean("isGeoLocation", params.isGeoLocation)
        // Goes through request(), so the card request becomes the pending one.
        request(PhotoEditorRequest(REQUEST_CARD).apply { this.args = args })
        cardLaunchSignal.dispatch(CardLaunchEvent().apply { requestCode = REQUEST_CARD; this.args = args })
    }

    fun onLandscapeCardResult(result: ActivityResultData) {
        if (result.resultCode != ResultCodes.OK) return
        // Takes the id from "landscapeId", falling back to the id in the "item" JSON; with neither
        // it ignores the result.
        val landscapeId = result.data.getString("landscapeId")
            ?: result.data.getString("item")?.let { LandscapeViewItem.fromJson(it).landscapeId } ?: return
        // An unlocked landscape stays in the organizer with its lock cleared instead of being
        // chosen.
        if (result.data.getBoolean("landscape_unlocked")) {
            findItem(landscapeId)?.second?.let { onItemUnlocked(it) }
            return
        }
        chooseLandscape(landscapeId)
    }

    fun onItemUnlocked(item: LandscapeViewItem) {
        // Only the first occurrence has its lock flag cleared; notifyItemChanged then re-announces
        // every occurrence.
        val found = findItem(item.landscapeId)?.second ?: return
        found.isLocked = false
        notifyItemChanged(found.landscapeId)
    }

    fun onItemsChanged(items: List<LandscapeViewItem>) {
        // The passed list is not read; the rows are rebuilt from the current sources.
        isModified = true
        updateCategories()
    }

    fun onSurpriseIdChanged(surpriseId: String) = onSurpriseItemSelected(surpriseId)

    /** A surprise of the selected landscape was picked: the landscape is opened with it. */
    fun onSurpriseItemSelected(id: String) {
        log(TAG, "onSurpriseItemSelected: $id")
        // The selection is unchanged; the result carries it with the surprise id.
        finish(ResultCodes.OK, id)
    }

    // -- unlock and purchase

    private fun requestUnlock(item: LandscapeViewItem) {
        // Remembered so onPurchaseFinished knows which item to choose.
        pendingUnlockItem = item
        onPurchaseRequest?.invoke(PurchaseRequest(REQUEST_PURCHASE))
        unlockSignal.dispatch(UnlockDialogState(item))
    }

    fun onPurchaseFinished(confirmed: Boolean) {
        val item = pendingUnlockItem ?: return
        // Cleared before the checks, so a repeated or cancelled result does nothing more.
        pendingUnlockItem = null
        // Proceeds only when the purchase was confirmed and the license is no longer free.
        if (!confirmed || YoModel.licenseManager.isFree) return
        // Rebuilds before choosing so the rows reflect the new license.
        updateCategories()
        chooseLandscape(item.landscapeId)
    }

    // -- selection mode over the user's landscapes

    private fun startSelectionMode() {
        // Does not set actionModeState; toggleSelection or onCategoryEdit follow with it.
        organizerState.isSelectionMode = true
        selectedIds.clear()
        onCategoriesChanged?.invoke()
    }

    private fun toggleSelection(item: LandscapeViewItem) {
        if (!item.isSelectable) return
        // remove returns false for an absent id, so the id is added: a toggle.
        if (!selectedIds.remove(item.landscapeId)) selectedIds.add(item.landscapeId)
        notifyItemChanged(item.landscapeId)
        // Share is offered only with exactly one selection: selecting A gives count 1 with share,
        // then adding B gives count 2 without it.
        val share = if (selectedIds.size == 1) SelectionState.FLAG_SHARE else 0
        actionModeState.setValue(SelectionState(true, SelectionState.FLAG_DELETE or SelectionState.FLAG_SELECT_ALL or share, selectedIds.size))
    }

    private fun closeSelectionMode() {
        if (!organizerState.isSelectionMode) return
        organizerState.isSelectionMode = false
        // The mode is already off and the set is copied before clearing, so each former selection
        // is re-flagged against the single selection.
        val ids = selectedIds.toList()
        selectedIds.clear()
        ids.forEach { notifyItemChanged(it) }
        actionModeState.setValue(SelectionState.INACTIVE)
        onCategoriesChanged?.invoke()
    }

    fun onCategoryEdit() {
        startSelectionMode()
        // Starts with nothing selected and without share.
        actionModeState.setValue(SelectionState(true, SelectionState.FLAG_DELETE or SelectionState.FLAG_SELECT_ALL, 0))
    }

    fun onCategoryEditDone() = closeSelectionMode()

    fun onActionModeClose() = closeSelectionMode()

    fun onActionModeItemClick(actionId: Int) {
        when (actionId) {
            SelectionState.FLAG_SELECT_ALL -> {
                // Adds every id in the user's row; share is not offered after select-all, even
                // with a single landscape.
                selectedIds.addAll(authorIds)
                authorIds.forEach { notifyItemChanged(it) }
                actionModeState.setValue(SelectionState(true, SelectionState.FLAG_DELETE or SelectionState.FLAG_SELECT_ALL, selectedIds.size))
            }
            SelectionState.FLAG_DELETE -> {
                // With nothing selected no dialog appears.
                if (selectedIds.isEmpty()) return
                val state = ProgressDialogState(true)
                // With three selected the message reads "Delete 3 landscapes?" after localization.
                state.message = Localizer.format("Delete {0} landscapes?", selectedIds.size)
                onConfirmDialog?.invoke(state)
            }
            SelectionState.FLAG_SHARE -> {
                // Shares the first selected id; an id missing from the collection is shared from a
                // bare LandscapeInfo.
                val id = selectedIds.firstOrNull() ?: return
                val task = ShareLandscapeTask(LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id))
                // Dispatches only when the task produced an intent.
                task.onFinishSignal.once { task.shareIntent?.let { shareRequested.dispatch(it) } }
                task.start()
            }
        }
    }

    /** The user confirmed the deletion of the selected landscapes. */
    fun onConfirm() {
        // Removes the ids from the user's row; a deleted current selection is cleared so the
        // result carries no landscape.
        authorIds.removeAll(selectedIds)
        isModified = true
        if (selectedIds.contains(selectedLandscapeId)) organizerState.setSelectedLandscapeId(null)
        closeSelectionMode()
        updateCategories()
    }

    // -- creating landscapes

    private fun request(request: PhotoEditorRequest) {
        // Stored before the callback, so the request can be retried even when no view is attached.
        pendingRequest = request
        onActionRequest?.invoke(request)
    }

    private fun retryPending() {
        pendingRequest?.let { request(it) }
    }

    fun onPendingRetry() = retryPending()

    fun onActionHandled(request: PhotoEditorRequest) {
        // Identity check: confirming an older request does not drop a newer pending one.
        if (pendingRequest === request) pendingRequest = null
    }

    fun onCreateLandscapeButtonClick() {
        createLandscapeRequested.dispatch(CreateLandscapeRequest(ProgressDialogState(true)))
    }

    fun onCreateLandscapeClick() = request(PhotoEditorRequest(REQUEST_CAMERA))

    fun onCreateLandscapeSecondaryClick() = request(PhotoEditorRequest(REQUEST_GALLERY))

    fun onCreateLandscapeInfoClick() {
        // Rebuilt on each open: index 0 is camera, 1 gallery, 2 file.
        landscapeTypes = arrayOf(
            LandscapeType(REQUEST_CAMERA, Localizer.get("Camera")),
            LandscapeType(REQUEST_GALLERY, Localizer.get("Gallery")),
            LandscapeType(REQUEST_DOCUMENT, Localizer.get("File")),
        )
        val state = ProgressDialogState(true)
        state.landscapeTypes = landscapeTypes
        landscapeTypesRequested.dispatch(state)
    }

    fun onLandscapeTypeSelected(index: Int) {
        // An index outside the list is ignored; index 2 sends REQUEST_DOCUMENT.
        val type = landscapeTypes.getOrNull(index) ?: return
        request(PhotoEditorRequest(type.id))
    }

    fun onShowcaseDismissed() {
        createLandscapeEvent.setValue(CreateLandscapeEvent(false))
    }

    fun onPhotoTaken(uri: String) = openEditor(uri)

    /**
     * Every editor request carries the photo uri and an empty argument map.
     */
    private fun openEditor(uri: String) {
        request(PhotoEditorRequest(REQUEST_EDITOR).apply {
            this.uri = uri
            args = ParcelableMap()
        })
    }

    fun onActivityResult(result: ActivityResultData) {
        // Only OK results count; listed codes with a uri open the editor, and other codes are
        // ignored.
        if (result.resultCode != ResultCodes.OK) return
        when (result.requestCode) {
            REQUEST_GALLERY, REQUEST_DOCUMENT, 12, 13 -> result.uri?.let { openEditor(it) }
        }
    }

    /** The photo editor ended; a saved landscape joins the user's category and is chosen. */
    fun onEditorResult(requestCode: Int, result: SkyEraserResult?) {
        // A null result or one without an id changes nothing.
        val landscapeId = result?.landscapeId ?: return
        isModified = true
        SharedEvents.publishEditResult(landscapeId)
        // A new landscape goes to the front of the user's row; a known one keeps its place.
        if (!authorIds.contains(landscapeId)) authorIds.add(0, landscapeId)
        updateCategories()
        // Finishes the organizer with the new landscape as the choice.
        chooseLandscape(landscapeId)
    }

    /**
     * Only logs the action.
     */
    fun onMenuAction(actionId: Int) {
        log(TAG, "onMenuAction: $actionId")
    }

    // -- category rows

    fun onCategoryHeaderClick(category: CategoryViewItem) {
        // A missing location is passed as an empty string.
        moreClickEvent.dispatch(CategoryArgsFactory.createArgs(params.locationId ?: "", params.isGeoLocation, category))
    }

    fun onCreateLinkClick() {
        onCreateLandscapeButtonClick()
    }

    // -- life cycle of the view

    fun onBackPressed(): Boolean {
        // Returns true only when it consumed the press to leave selection mode.
        if (organizerState.isSelectionMode) {
            closeSelectionMode()
            return true
        }
        return false
    }

    fun onProgressCancel() {
        // Drops the pending request so a later permission callback does not re-send it.
        pendingRequest = null
        onLoadingStateChange?.invoke(LoadingState(false))
    }

    fun onThumbnailsLoaded() {}

    fun onCategoriesScrollStarted() = onShowcaseDismissed()

    fun onItemsScrollStarted() = onShowcaseDismissed()

    fun onConfigurationChanged() {
        onCategoriesChanged?.invoke()
    }

    /**
     * Clears five view callbacks; the signals and the other callbacks stay attached.
     */
    fun onViewDestroyed() {
        onCategoriesChanged = null
        onCategoryStateChanged = null
        onPermissionRequest = null
        onActionRequest = null
        onPurchaseRequest = null
    }

    /**
     * Leaving the screen ends selection mode.
     */
    fun onHidden() = closeSelectionMode()

    /**
     * Rebuilds so the rows reflect changes made while hidden.
     */
    fun onShown() = updateCategories()

    /** The license may have changed while another screen was open. */
    fun onResume() = updateCategories()

    fun dispose() = onDispose()

    /**
     * The listener is removed before dispose, and showcase is nulled so later rebuilds skip its
     * filter. Only two signals lose their listeners.
     */
    override fun onDispose() {
        showcase?.getChangeEvent()?.remove(showcaseListener)
        showcase?.dispose()
        showcase = null
        moreClickEvent.removeAll()
        itemStateChanged.removeAll()
    }

    // -- television screen

    fun observeState(listener: (CategoryState) -> Unit) = categoryStateSignal.add(listener)

    /**
     * Adapts the null-payload signal to a parameterless listener.
     */
    fun observeCategoriesLoaded(listener: () -> Unit) = categoriesLoadedSignal.add { _: Any? -> listener() }

    fun observeControls(listener: (LoadingState) -> Unit) = loadingSignal.add(listener)

    fun observeUnlock(listener: (UnlockDialogState) -> Unit) = unlockSignal.add(listener)

    fun observeCardLaunch(listener: (CardLaunchEvent) -> Unit) = cardLaunchSignal.add(listener)

    fun observeScroll(listener: (ItemScrollState) -> Unit) = scrollSignal.add(listener)

    companion object {
        private const val TAG = "LandscapeOrganizer::ViewModel"

        // Menu entry ids used in updateLandscapeState.
        const val ACTION_SURPRISE = 2
        const val ACTION_EDIT = 16

        // Request codes for PhotoEditorRequest, matched again in onActivityResult.
        const val REQUEST_CAMERA = 2
        const val REQUEST_GALLERY = 4
        const val REQUEST_EDITOR = 7
        const val REQUEST_DOCUMENT = 11
        const val REQUEST_PURCHASE = 15
        const val REQUEST_CARD = 16

        /** The native landscapes, as a two-row grid. */
        @JvmStatic
        fun createNativeCategory(): CategoryViewItem {
            val category = CategoryViewItem("native", Localizer.get("Landscapes"))
            // Layout 0 is the two-row grid.
            category.layoutType = 0
            // Items follow NativeLandscapeIds.IDS order; the cover and the fallback name both use
            // the short id.
            category.items = NativeLandscapeIds.IDS.map { id ->
                LandscapeViewItem("native", id).apply {
                    val shortId = NativeLandscapeIds.findShortId(id)
                    this.shortId = shortId
                    coverId = shortId
                    // Uses the manifest name only once the manifest is loaded; otherwise the short
                    // id.
                    name = LandscapeInfoCollection.getOrNull(id)?.takeIf { it.hasManifest }?.manifest?.name ?: shortId
                    landscapeInfo = LandscapeInfoCollection.getOrNull(id)
                }
            }
            return category
        }

        /** The arguments the organizer is opened with. */
        @JvmStatic
        fun parseInitInfo(args: ParcelableMap): OrganizerParams = OrganizerParams.fromMap(args)
    }
}
