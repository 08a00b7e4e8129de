/*
 * Keeps the screen's state in EventValue and EventSignal holders, which the view reads through the
 * ...Live accessors, and takes the view's calls back in. After every change, showList rebuilds the
 * saved list from LocationManager; changed() also saves the manager first. A query goes through
 * textEntered into search, whose download replaces the items unless a newer search has started.
 * Choosing a row stores the choice and fires closing; close then hands that choice, or an empty
 * one, to onLocationSelected.
 */
package yo.location.ui.mp.search

import access.LandscapeStorageAccess
import app.json.upload.JsonDownloadTask
import app.json.upload.JsonHelper
import app.localization.Localizer
import app.location.LocationIds
import app.location.LocationInfoCache
import app.location.LocationInfoLoadTask
import app.location.LocationSpec
import app.location.LocationManager
import events.CardLaunchEvent
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import locationsearch.LocationSelectedEvent
import rs.core.event.EventQueue
import rs.core.event.EventSignal
import rs.core.event.EventValue
import rs.core.event.ObservableValue
import server.ServerUrl
import yo.lib.mp.model.YoModel
import java.net.URLEncoder

/**
 * The location search screen's logic. With an empty query it lists the home and the saved
 * locations (pinned ones first), which can be picked, pinned, moved, deleted with undo and opened
 * in their properties; with a query it lists the places that the location server finds for it.
 * Picking a row closes the screen, and [close] hands the choice on through [onLocationSelected].
 */
class LocationSearchPresenter : LocationSearchHost {
    /**
     * In STATE_SEARCH the items are server results. The other two states show the saved list, and
     * the initial-home state is also passed on to the host.
     */
    enum class SearchState { STATE_LIST, STATE_SEARCH, STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION }

    /**
     * Checked by moveItem and swipeItem. While false, moves are ignored and a swipe only refreshes
     * the list.
     */
    var dragEnabled = false
    var swipeEnabled = false

    val onCardLaunchRequest = EventSignal<CardLaunchEvent>()
    val onLocationSelected = EventSignal<LocationSelectedEvent>()
    val events = EventSignal<CardLaunchEvent>()
    val keyboardVisible = EventValue(false)

    private val items = EventValue<List<SearchLocationItem>>(emptyList())
    private val state = EventValue(SearchState.STATE_LIST)
    /**
     * -1 means no row is selected. indexOf also gives -1 for an item that is no longer listed.
     */
    private val selectedIndex = EventValue(-1)
    private val scrollPosition = EventSignal<Int>()
    private val searchSelection = EventValue(-1)
    private val selectionRange = EventSignal<IntArray>()
    private val location = EventValue<String?>(null)
    private val editorHint = EventValue(Localizer.translate("Search"))
    private val query = EventValue("")
    private val searchText = EventValue("")
    private val hint = EventValue("")
    private val text = EventValue("")
    private val clearQuery = EventQueue()
    private val clearSearch = EventQueue()
    private val loading = EventQueue()
    private val closing = EventQueue()
    private val results = EventSignal<List<String>>()

    /**
     * The state as LocationSearchHost exposes it; setState keeps it in step with state.
     */
    private val hostState = ObservableValue(LocationSearchHost.State.STATE_DEFAULT)
    private val geoLocationMode = ObservableValue(false)
    private val helper = SearchLocationHelper(this)

    private var initialHomeSearch = false
    private var pickerMode = false
    private var storageAccess: LandscapeStorageAccess? = null
    private var undoListener: ((Int, SearchLocationItem) -> Unit)? = null
    private var searchTask: JsonDownloadTask? = null
    /**
     * Set by choose and held until close dispatches it. Null makes close report no location.
     */
    private var chosen: LocationSelectedEvent? = null
    /**
     * Ids whose info load has already been started by name(), so each id is loaded at most once
     * per presenter.
     */
    private val requested = HashSet<String>()

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    init {
        // Copies the helper's text into text while its search is a geo search, and clears text
        // otherwise.
        helper.signal.add { _: Any? -> text.value = if (helper.isGeoSearch()) helper.text else "" }
    }

    override fun state(): ObservableValue<LocationSearchHost.State> = hostState

    override fun geoLocationMode(): ObservableValue<Boolean> = geoLocationMode

    fun itemsLive() = items
    fun stateLive() = state
    fun selectedIndexLive() = selectedIndex
    fun scrollPositionLive() = scrollPosition
    fun searchSelectionLive() = searchSelection
    fun selectionRangeLive() = selectionRange
    fun locationState() = this
    fun location() = location
    fun editorHintLive() = editorHint
    fun queryLive() = query
    fun searchTextLive() = searchText
    fun hintLive() = hint
    fun textLive() = text
    fun clearQueryEvent() = clearQuery
    fun clearSearchEvent() = clearSearch
    fun loadingEvent() = loading
    fun closeEvent() = closing
    /** The actions of the row that [select] names, once per selection. */
    fun searchResults() = results

    fun setStorageAccess(access: LandscapeStorageAccess) {
        storageAccess = access
    }

    fun setInitialHomeSearch(value: Boolean) {
        initialHomeSearch = value
    }

    fun setPickerMode(value: Boolean) {
        pickerMode = value
    }

    fun setKeyboardVisible(value: Boolean) {
        keyboardVisible.value = value
    }

    fun setUndoListener(listener: (Int, SearchLocationItem) -> Unit) {
        undoListener = listener
    }

    /**
     * Publishes the selected location and resets the state. A query kept by restoreState is
     * searched again instead of showing the list.
     */
    fun onViewReady() {
        location.value = locationManager.getSelectedId()
        setState(if (initialHomeSearch) SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION else SearchState.STATE_LIST)
        if (query.value.isEmpty()) showList() else search(query.value)
    }

    fun resume() {
        if (state.value != SearchState.STATE_SEARCH) showList()
    }

    fun refresh() {
        if (state.value == SearchState.STATE_SEARCH) search(query.value) else showList()
    }

    /**
     * A blank query, such as "  ", cancels a running search and goes back to the saved list. Any
     * other text starts a new search at once.
     */
    fun textEntered(value: String) {
        query.value = value
        if (value.isBlank()) {
            searchTask?.cancel()
            setState(if (initialHomeSearch) SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION else SearchState.STATE_LIST)
            showList()
            return
        }
        search(value)
    }

    fun submitSearch() {
        if (query.value.isNotBlank()) search(query.value)
    }

    /** Back clears a query first; with none there is nothing for the screen to handle. */
    fun handleBackOrClear(): Boolean {
        // This checks empty, not blank, so a query made only of spaces is still cleared here.
        if (query.value.isEmpty()) return false
        clearQuery.dispatch()
        textEntered("")
        return true
    }

    fun dismissSearch() {
        closing.dispatch()
    }

    fun startVoiceInput() {
        events.dispatch(CardLaunchEvent().apply { type = VOICE_INPUT })
    }

    /**
     * A found place or a listed location is the choice; the initial search makes it the home. A
     * place whose details are not stored yet is loaded first, so that it can be shown at once.
     */
    fun clickItem(item: SearchLocationItem) {
        // The home, or a place whose info is cached, needs no load. Otherwise loading fires while
        // the info loads; on failure, the error text is shown and the screen stays open.
        if (item.isHome || LocationInfoCache.get(item.locationId) != null) {
            choose(item)
            return
        }
        loading.dispatch()
        val task = LocationInfoLoadTask(LocationSpec(item.locationId))
        task.runWhenFinished {
            if (task.isSuccess) choose(item) else searchText.value = task.error?.message ?: Localizer.translate("Error")
        }
        task.start()
    }

    private fun choose(item: SearchLocationItem) {
        val id = item.resolveLocationId()
        // In the initial home search, a picked non-home item becomes the home and is saved. The
        // event's flag is true for the home and for any pick in that mode.
        if (initialHomeSearch && !item.isHome) {
            locationManager.setHomeId(id)
            locationManager.save()
        }
        chosen = LocationSelectedEvent(id, item.isHome || initialHomeSearch)
        closing.dispatch()
    }

    fun close() {
        // Without an earlier choose, this reports a null id, meaning nothing was picked.
        onLocationSelected.dispatch(chosen ?: LocationSelectedEvent(null, false))
    }

    /**
     * Publishes the row's index and its action labels. The view passes the index of the picked
     * label back to chooseItem.
     */
    fun select(item: SearchLocationItem) {
        selectedIndex.value = items.value.indexOf(item)
        results.dispatch(actions(item))
    }

    fun chooseItem(index: Int, item: SearchLocationItem) {
        // The index is looked up again in actions(item), so it only matches the label shown if the
        // state and the item's flags haven't changed since select. An out-of-range index matches
        // nothing.
        when (actions(item).getOrNull(index)) {
            Localizer.translate("Set as Home") -> {
                locationManager.setHomeId(item.locationId)
                locationManager.save()
                showList()
            }
            Localizer.translate("Pin"), Localizer.translate("Unpin") -> pinItem(item)
            Localizer.translate("Delete") -> deleteItem(item)
            Localizer.translate("Properties") -> events.dispatch(CardLaunchEvent().apply {
                type = PROPERTIES
                args = parcel.ParcelableMap(mapOf("extra_location_id" to item.locationId, "extra_is_home" to item.isHome))
            })
        }
    }

    fun onLongPress(item: SearchLocationItem) {
        selectedIndex.value = items.value.indexOf(item)
    }

    /**
     * Moves the id within the recent ids and flips its pin flag. Pinning puts it at index 0;
     * unpinning puts it after the run of pinned ids at the front. Example: with [A*, B*, C, D],
     * unpinning B removes it to give [A*, C, D]. The scan stops at index 1 (C), and the result is
     * [A*, B, C, D].
     */
    fun pinItem(item: SearchLocationItem) {
        val id = item.locationId
        // Only ids with a Recent entry can be pinned; any other id is ignored.
        val recent = locationManager.getRecents()[id] ?: return
        val recentIds = locationManager.getRecentIds()
        recentIds.remove(id)
        var index = 0
        if (recent.isFavorite) {
            while (index < recentIds.size && locationManager.getRecents()[recentIds[index]]?.isFavorite == true) index++
        }
        recentIds.add(index, id)
        locationManager.getRecents()[id] = LocationManager.Recent(!recent.isFavorite)
        changed()
    }

    fun deleteItem(item: SearchLocationItem) {
        // The row index is taken before the list is rebuilt, so undo can put the item back in the
        // same row. The home and ids the manager doesn't hold are left alone, and the undo
        // listener is not told about them.
        val index = items.value.indexOf(item)
        if (item.isHome || !locationManager.hasLocation(item.locationId)) return
        locationManager.getRecentIds().remove(item.locationId)
        locationManager.getRecents().remove(item.locationId)
        changed()
        undoListener?.invoke(index, item)
    }

    fun swipeItem(position: Int) {
        val item = items.value.getOrNull(position)
        // A swipe that can't delete (swiping off, no row at that position, the home, or a search
        // result) refreshes the list instead.
        if (!swipeEnabled || item == null || item.isHome || state.value == SearchState.STATE_SEARCH) {
            refresh()
            return
        }
        deleteItem(item)
    }

    fun undoDelete(index: Int, item: SearchLocationItem) {
        val recentIds = locationManager.getRecentIds()
        // index is a row of the list, which begins with the home. toListIndex turns it into a
        // saved-list index, clamped to the list's current bounds. Example: row 3 of [home, A, B,
        // C] is restored at saved index 2.
        recentIds.add(toListIndex(index).coerceIn(0, recentIds.size), item.locationId)
        // The pin flag comes from the item as it was listed, so a deleted pinned location comes
        // back pinned.
        locationManager.getRecents()[item.locationId] = LocationManager.Recent(item.isFavorite)
        changed()
        searchSelection.value = index
    }

    /** The index among the saved locations of a row of the list, which starts with the home. */
    fun toListIndex(position: Int): Int = position - 1

    fun moveItem(from: Int, to: Int) {
        val recentIds = locationManager.getRecentIds()
        // from and to index the recent ids, not list rows, so the scroll target adds 1 for the
        // home row. Out-of-range values, or moves while dragging is off, do nothing.
        if (!dragEnabled || from !in recentIds.indices || to !in recentIds.indices) return
        recentIds.add(to, recentIds.removeAt(from))
        changed()
        scrollPosition.dispatch(to + 1)
    }

    fun saveState(map: MutableMap<String, Any>) {
        map["query"] = query.value
        map["state"] = state.value.name
    }

    fun restoreState(map: MutableMap<String, Any?>) {
        query.value = map["query"] as? String ?: ""
        (map["state"] as? String)?.let { setState(SearchState.valueOf(it)) }
        // An empty range at the query's length puts the cursor at the end of the restored text.
        selectionRange.dispatch(intArrayOf(query.value.length, query.value.length))
    }

    fun onDestroyView() {
        searchTask?.cancel()
        searchTask = null
    }

    fun destroy() {
        onCardLaunchRequest.removeAll()
        onLocationSelected.removeAll()
        events.removeAll()
    }

    private fun setState(value: SearchState) {
        state.value = value
        // Only the initial home state is passed on to the host; both the list and search states
        // map to STATE_DEFAULT.
        hostState.value = if (value == SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION) {
            LocationSearchHost.State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
        } else LocationSearchHost.State.STATE_DEFAULT
        hint.value = if (value == SearchState.STATE_SEARCH) "" else Localizer.translate("Recent locations")
    }

    private fun actions(item: SearchLocationItem): List<String> {
        // Search results get no actions, so select sends an empty list and chooseItem does
        // nothing.
        if (state.value == SearchState.STATE_SEARCH) return emptyList()
        val pin = if (item.isFavorite) "Unpin" else "Pin"
        // The home offers only Properties. Every other row offers four actions, which chooseItem
        // matches by their translated labels.
        return (if (item.isHome) listOf("Properties") else listOf("Set as Home", pin, "Delete", "Properties")).map { Localizer.translate(it) }
    }

    /**
     * Each edit is saved and shown at once: the manager is refreshed and saved, then the list is
     * rebuilt.
     */
    private fun changed() {
        locationManager.refresh()
        locationManager.save()
        showList()
    }

    /** The home first, then the saved locations in their order, pinned ones marked. */
    private fun showList() {
        val list = ArrayList<SearchLocationItem>()
        val homeId = locationManager.getHomeId()
        list.add(SearchLocationItem(homeId).apply {
            isHome = true
            title = name(homeId)
            itemType = SearchLocationItem.SearchItemType.TARGET
            // The home row counts as current when the selected id is the HOME constant, not the
            // home's own id.
            isCurrentLocation = locationManager.getSelectedId() == LocationManager.HOME
        })
        for (id in locationManager.getRecentIds()) {
            // The home is listed once, as the first row, even when its id is also among the
            // recents.
            if (id == homeId) continue
            list.add(SearchLocationItem(id).apply {
                title = name(id)
                isRecent = true
                isFavorite = locationManager.getRecents()[id]?.isFavorite == true
                itemType = if (isFavorite) SearchLocationItem.SearchItemType.FAVORITE else SearchLocationItem.SearchItemType.RECENT
                isCurrentLocation = locationManager.getSelectedId() == id
            })
        }
        items.value = list
        searchText.value = ""
    }

    /** A location's name; one that is not known yet is loaded once, and the list is shown again then. */
    private fun name(id: String): String {
        LocationInfoCache.get(id)?.let { return it.getName() }
        if (requested.add(id)) {
            val task = LocationInfoLoadTask(LocationSpec(id))
            // The list is not rebuilt while results are showing, so a late name load never
            // replaces search results.
            task.runWhenFinished { if (task.isSuccess && state.value != SearchState.STATE_SEARCH) showList() }
            task.start()
        }
        return id
    }

    /** Asks the location server for the places that match [text]; a newer query cancels an older one. */
    private fun search(text: String) {
        setState(SearchState.STATE_SEARCH)
        // Cancelling the older task here, together with the identity check in the callback, keeps
        // a slower, older answer from overwriting a newer one.
        searchTask?.cancel()
        // The trimmed text is URL-encoded as UTF-8, so " New York " is sent as "New+York".
        val url = ServerUrl.createUrlBuilder().append("&query=").append(URLEncoder.encode(text.trim(), "UTF-8"))
            .append("&output=json&format=2").append(ServerUrl.commonParams()).toString()
        val task = JsonDownloadTask(url)
        searchTask = task
        loading.dispatch()
        task.runWhenFinished {
            if (searchTask !== task || task.isCancelled) return@runWhenFinished
            searchTask = null
            if (!task.isSuccess) {
                items.value = emptyList()
                searchText.value = task.error?.message ?: Localizer.translate("Error")
                return@runWhenFinished
            }
            // Anything but an "items" array gives an empty result. Entries that are not objects,
            // or whose id LocationIds.normalize turns to null, are dropped.
            val found = (JsonHelper.getElementAtPath(task.json as? JsonObject, "items") as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }.mapNotNull { place ->
                    val id = LocationIds.normalize(JsonHelper.getString(place, "id")) ?: return@mapNotNull null
                    SearchLocationItem(id).apply {
                        // A place without a name is titled by its id.
                        title = JsonHelper.getString(place, "name") ?: id
                        description = JsonHelper.getString(place, "description")
                        itemType = SearchLocationItem.SearchItemType.TARGET
                        isSuggestion = true
                    }
                }
            items.value = found
            searchText.value = if (found.isEmpty()) Localizer.translate("Nothing found") else ""
        }
        task.start()
    }

    companion object {
        /** The event that asks for speech input. */
        const val VOICE_INPUT = 12
        /** The event that opens a listed location's properties; also their request code. */
        const val PROPERTIES = 14
    }
}
