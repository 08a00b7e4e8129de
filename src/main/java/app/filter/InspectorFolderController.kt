/*
 * Loading runs through the showcase repository. load marks the controller as loading and publishes
 * at once when the showcase is idle; otherwise the change listener publishes once the showcase
 * stops loading. Each publish passes a list holding the native category through the repository's
 * filter, then through the screen filter, sets items and reports the state. dispose detaches the
 * listener and disposes the events.
 */
package app.filter

import he.ItemUpdate
import loading.LoadState
import organizer.CategoryState
import organizer.LandscapeCategoriesViewModel
import rs.core.event.EventSignal
import rs.core.event.ValueEvent
import rs.core.log
import viewmodel.CategoryViewItem
import viewmodel.LandscapeViewItem
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The landscape categories as a category screen reads them: the native landscapes and the
 * catalogue's showcase groups, passed through the screen's filter. [load] reports loading through
 * the state callback and the list through [items].
 */
class InspectorFolderController(private val name: String) {
    val items = ValueEvent<List<CategoryViewItem>?>(null)
    val itemUpdated = EventSignal<ItemUpdate>()

    private var filter: ListFilter? = null
    private var onStateChanged: ((CategoryState) -> Unit)? = null
    private val showcase = ShowcaseViewItemRepository()
    private var loading = false
    /**
     * Changes that still report loading are skipped, so a publish comes only when the showcase has
     * stopped loading.
     */
    private val showcaseListener: (LoadState<List<CategoryViewItem>>) -> Unit = { if (!it.isLoading()) publish() }

    init {
        showcase.getChangeEvent().add(showcaseListener)
    }

    fun setFilter(filter: ListFilter) {
        this.filter = filter
    }

    fun setOnStateChanged(callback: (CategoryState) -> Unit) {
        onStateChanged = callback
    }

    fun isLoading(): Boolean = loading

    fun load() {
        log(name, "load")
        setLoading(true)
        // While the showcase is still loading, the listener publishes later instead.
        if (!showcase.getChangeEvent().getValue().isLoading()) publish()
    }

    private fun publish() {
        val list = showcase.filter(mutableListOf(LandscapeCategoriesViewModel.createNativeCategory()))
        // The flag stays true only if the showcase is loading again at this moment.
        setLoading(showcase.getChangeEvent().getValue().isLoading())
        // Without a screen filter the list goes out as it is; the filter gets a mutable copy.
        items.value = filter?.filter(list.toMutableList()) ?: list
        // State is reported even when setLoading just reported it. For example, load with an idle
        // showcase reports true, then false from setLoading, then false again here.
        onStateChanged?.invoke(CategoryState(name).also { it.isLoading = loading })
    }

    private fun setLoading(value: Boolean) {
        // Repeating the current value reports nothing.
        if (loading == value) return
        loading = value
        onStateChanged?.invoke(CategoryState(name).also { it.isLoading = value })
    }

    /** The user's own landscapes may be edited. */
    fun isItemEditable(item: LandscapeViewItem): Boolean =
        LandscapeInfo.isLocal(item.landscapeId) || LandscapeInfo.isContentUrl(item.landscapeId)

    fun showItemInfo(item: LandscapeViewItem) {
        log(name, "showItemInfo: $item")
    }

    fun dispose() {
        // The listener is removed first, so a late showcase change cannot publish into disposed
        // events.
        showcase.getChangeEvent().remove(showcaseListener)
        showcase.dispose()
        items.dispose()
        itemUpdated.dispose()
        onStateChanged = null
    }
}
