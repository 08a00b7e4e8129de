/*
 * Builds the showcase part of the landscape category list from the repository's showcase model and
 * publishes it through a load-state box that callers observe. loadMore drives the flow: it either
 * waits for a repository load already running, shows results from the cached model and then
 * requests a fresh load, or first reads the model from the database. Each path ends in a
 * prepare-results task. Its worker step turns groups into sorted categories, and its finish step
 * drops landscapes without info, sets lock flags and publishes success. License changes rerun
 * loading so that lock flags follow the current license.
 */
package app.filter

import app.AppComponents
import app.localization.Localizer
import loading.LoadState
import geometry.Platform
import app.reporting.Crashlytics as ErrorReporter
import rs.core.event.LoadStateBox
import rs.core.task.ListTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import bootstrap.Bootstrap
import viewmodel.CategoryViewItem
import viewmodel.LandscapeViewItem

import rs.core.logDebug
import rs.core.logInfo

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.landscape.showcase.ShowcaseModel
import yo.lib.mp.model.options.DebugOptions

class ShowcaseViewItemRepository : ListFilter {
    /**
     * Last list of categories prepared by the results task.
     */
    private var items: List<CategoryViewItem> = ArrayList()

    /**
     * Current load state of the showcase categories.
     */
    private val changeEvent = LoadStateBox<LoadState<List<CategoryViewItem>>>(LoadState.initial())

    /**
     * Cached license state; onLicenseChange compares against it so that only a real change
     * triggers a reload.
     */
    private var unlimited: Boolean = YoModel.licenseManager.isUnlimited
    private val licenseListener: () -> Unit = { onLicenseChange() }

    init {
        // The listener lives in a field so that dispose can remove the same instance.
        YoModel.licenseManager.onChange.addListener(licenseListener)
    }

    /**
     * Appends the loaded showcase categories to the list, or starts loading them if nothing was loaded yet.
     */
    override fun filter(list: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        logInfo(TAG, "composeItemList")
        // Only the initial state starts a load; in the loading or error state the list comes back
        // unchanged, so repeated filter calls don't restart a failed load.
        if (changeEvent.getValue().isSuccess()) {
            val loadedItems = changeEvent.getValue().getData()
            if (loadedItems != null) {
                for (category in loadedItems) {
                    list.add(category)
                }
            }
        } else if (changeEvent.getValue().isInitial()) {
            loadMore()
        }
        return list
    }

    fun dispose() {
        YoModel.licenseManager.onChange.remove(licenseListener)
        changeEvent.dispose()
    }

    fun getChangeEvent(): LoadStateBox<LoadState<List<CategoryViewItem>>> {
        return changeEvent
    }

    fun loadMore() {
        logInfo(TAG, "loadMore:")
        Bootstrap.assertMainThread()
        // Guards against overlapping loads: the state becomes loading right below, so a second
        // call before a task publishes returns here.
        if (changeEvent.getValue().isLoading()) {
            logInfo(TAG, "loadMore: Already loading")
            return
        }

        changeEvent.setValue(LoadState.loading())

        val repository = checkNotNull(YoModel.showcaseRepo)

        if (repository.isShowcaseLoading()) {
            logInfo(TAG, "loadMore: waiting for update task to finish")
            // Joins the repository load already in progress instead of starting another.
            repository.onShowcaseLoadFinished.addOnce {
                handleUpdateTaskFinished()
            }
        } else if (repository.showcaseModel.isLoaded) {
            logInfo(TAG, "loadMore: preparing result from cache")
            // Shows cached data first; once it is published, a repository load is requested and
            // its completion prepares results again from the updated model.
            val task = createPrepareResultsTask()
            task.onFinishSignal.addOnce {
                requestShowcaseLoad(repository)
            }
            task.start()
        } else {
            logInfo(TAG, "loadMore: loading showcase from DB")
            repository.onReadShowcaseFinished.addOnce { onReadShowcaseFinished(repository) }
            repository.readShowcaseDatabase()
        }
    }

    /**
     * Runs after the database read. With a loaded model, cached results are shown before the
     * repository load is requested; otherwise the load is requested directly and the state stays
     * loading until it finishes.
     */
    private fun onReadShowcaseFinished(repository: LandscapeShowcaseRepository) {
        val model = repository.showcaseModel
        if (model.isLoaded) {
            logInfo(TAG, "loadMore: preparing result from cache")
            val task = createPrepareResultsTask()
            task.onFinishSignal.addOnce {
                repository.requestLoadShowcaseTask()
                repository.onShowcaseLoadFinished.addOnce { handleUpdateTaskFinished() }
            }
            task.start()
            return
        }

        logInfo(TAG, "loadMore: waiting for update task to finish")
        repository.requestLoadShowcaseTask()
        repository.onShowcaseLoadFinished.addOnce { handleUpdateTaskFinished() }
    }

    private fun requestShowcaseLoad(repository: LandscapeShowcaseRepository) {
        repository.requestLoadShowcaseTask()
        repository.onShowcaseLoadFinished.addOnce { handleUpdateTaskFinished() }
    }

    private fun prepareResults(showcase: ShowcaseModel): List<CategoryViewItem> {
        // Runs in the prepare task's worker step: one category per group, then a reordering by
        // newness.
        Bootstrap.assertWorkerThread()
        logInfo(TAG, "prepareResults")
        val t = Platform.currentTimeMillis()
        var categories = mutableListOf<CategoryViewItem>()
        for (g in showcase.groups) {
            val category = createCategory(g)
            categories.add(category)
        }
        // Snapshot of the group order, used by compareCategories as the tie-breaker; groups A, B
        // (new), C come out as B, A, C.
        val savedOrder = categories.toList()
        categories.sortWith { first, second -> compareCategories(savedOrder, first, second) }
        logDebug(TAG, "prepareResults: finished in ${Platform.currentTimeMillis() - t} ms")
        return categories
    }

    /**
     * New categories go first, the rest keep their original order.
     */
    private fun compareCategories(
        savedOrder: List<CategoryViewItem>,
        first: CategoryViewItem,
        second: CategoryViewItem
    ): Int {
        if (first.isNew && !second.isNew) return -1
        if (!first.isNew && second.isNew) return 1
        return savedOrder.indexOf(first) - savedOrder.indexOf(second)
    }

    /**
     * Two weeks in milliseconds.
     */
    private fun thresholdMillis(): Long {
        return 1209600000L
    }

    private fun createCategory(groupModel: GroupModel): CategoryViewItem {
        val groupId = groupModel.groupId.toString()
        val serverInfo = groupModel.serverModel
        val localModel = groupModel.localModel
        val category = CategoryViewItem(groupId, Localizer.translate(serverInfo.name))
        category.isShowcase = true
        category.isPremium = serverInfo.isPremium
        // A category is new only while its local flag is set and its timestamp is under the
        // threshold; an age of 20 days hides the badge even when localModel.isNew is true.
        val ageMs = Platform.currentTimeMillis() - localModel.timestamp
        category.isNew = ageMs < thresholdMillis() && localModel.isNew
        if (category.isNew) {
            category.ageMs = ageMs
        }
        val items = mutableListOf<LandscapeViewItem>()
        val debugUnlockAll = DebugOptions.isLandscapesLockingDisabled
        for (l in serverInfo.landscapes) {
            val item = createItem(groupId, l)
            // This only unlocks; updateCategoryLandscapes later recomputes isLocked through
            // updateLandscapeFlags for every item it keeps.
            if (debugUnlockAll || unlimited) {
                item.isLocked = false
            }
            items.add(item)
        }
        category.items = items
        category.isHighlighted = groupId == "13" && !AppComponents.isEnabled()
        return category
    }

    private fun onLicenseChange() {
        logInfo(TAG, "onLicenseChange")
        val unlimited = YoModel.licenseManager.isUnlimited
        // Reloads only when the unlimited flag actually flips, because createCategory bakes that
        // flag into the items.
        if (this.unlimited != unlimited) {
            this.unlimited = unlimited
            loadMore()
        }
    }

    private fun handleUpdateTaskFinished() {
        val repository = YoModel.showcaseRepo
        val ok = repository.showcaseModel.isLoaded
        logInfo(TAG, "handleUpdateTaskFinished: ok=$ok")
        // On failure an error state with no data is published; filter then leaves the list
        // unchanged until loadMore runs again.
        if (ok) {
            items = listOf()
        }
        if (!ok) {
            val change = LoadState.error<List<CategoryViewItem>>(null)
            changeEvent.setValue(change)
            return
        }
        val task = createPrepareResultsTask()
        task.start()
    }

    private fun createPrepareResultsTask(): Task {
        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        // doRun fills the results on a worker thread, since prepareResults asserts it, and
        // doFinish reads them on the main thread, since updateCategoryLandscapes asserts it.
        return object : ListTask() {
            private val results = mutableListOf<CategoryViewItem>()

            override fun getList(): MutableList<CategoryViewItem> {
                return results
            }

            override fun doRun() {
                // Cleared first so that a rerun of the task does not duplicate categories.
                getList().clear()
                getList().addAll(prepareResults(showcaseModel))
            }

            override fun doFinish(e: TaskEvent) {
                var list = getList()
                list = updateCategoryLandscapes(list)
                logInfo(TAG, "createPrepareResultsTask: finished. Item count ${list.size}")
                // items and the published state hold the same list instance.
                items = list
                changeEvent.setValue(LoadState.success(list))
            }
        }
    }

    /**
     * Replaces each category's landscapes with only those that have both landscape info and server
     * info. Each kind of missing entry is reported at most once per call, so a batch of gaps
     * produces a single report per kind.
     */
    private fun updateCategoryLandscapes(items: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        Bootstrap.assertMainThread()
        val timeMs = Platform.currentTimeMillis()
        var hasLandscapeInfoMissing = false
        var hasServerInfoMissing = false
        for (category in items) {
            val landscapeItems = category.items
            var landscapeItemsModified = mutableListOf<LandscapeViewItem>()
            for (landscapeItem in landscapeItems) {
                val info = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
                var isValidItem = true
                if (info == null) {
                    if (!hasLandscapeInfoMissing) {
                        ErrorReporter.report(RuntimeException("LandscapeInfo missing for ${landscapeItem.landscapeId}"))
                        hasLandscapeInfoMissing = true
                    }
                    isValidItem = false
                } else {
                    val serverInfo = info.serverInfo
                    if (serverInfo != null) {
                        // A landscape is new only when its category isn't new, its info is under
                        // the threshold and info.isNew is set, so a badge never shows on both a
                        // new category and its items.
                        landscapeItem.isNew =
                            !category.isNew && Platform.currentTimeMillis() - info.timestamp < thresholdMillis()
                        if (landscapeItem.isNew) {
                            landscapeItem.isNew = info.isNew
                        }
                        // Reached only after both info and serverInfo were found, which
                        // updateLandscapeFlags requires.
                        updateLandscapeFlags(landscapeItem)
                    } else {
                        if (!hasServerInfoMissing) {
                            ErrorReporter.report(RuntimeException("ServerInfo missing for ${landscapeItem.landscapeId}"))
                            hasServerInfoMissing = true
                        }
                        isValidItem = false
                    }
                }
                if (isValidItem) {
                    landscapeItemsModified.add(landscapeItem)
                }
            }
            category.items = landscapeItemsModified.toList()
        }
        logDebug(TAG, "updateCategoryLandscapes: finished in ${Platform.currentTimeMillis() - timeMs} ms")
        return items
    }

    fun updateItem(item: LandscapeViewItem) {
        // Recomputes lock and trial flags for one item; it throws if the landscape has no info or
        // no server info.
        updateLandscapeFlags(item)
    }

    /**
     * Locks premium landscapes for free users unless the landscape is in trial mode.
     */
    private fun updateLandscapeFlags(item: LandscapeViewItem) {
        val info = LandscapeInfoCollection.getOrNull(item.landscapeId) ?: error("Required value was null.")
        val serverInfo = info.serverInfo ?: error("Required value was null.")

        // Defaults to unlocked, so non-free licenses and non-premium landscapes stay open. A free
        // user with a premium landscape in trial mode ends with isTrial true and isLocked false;
        // outside trial mode it stays locked.
        item.isLocked = false
        val debugUnlockAll = DebugOptions.isLandscapesLockingDisabled
        val isFree = YoModel.licenseManager.isFree
        if (isFree) {
            item.isLocked = serverInfo.isPremium && !debugUnlockAll
            if (item.isLocked) {
                item.isTrial = info.isTrialMode
                item.isLocked = !item.isTrial
            }
        }
    }

    fun setCategoryNew(item: CategoryViewItem) {
        // Writes the category's new flag back to its group, marks it notified and persists it
        // asynchronously. An id that doesn't parse as a number is printed and nothing is written,
        // and an id matching no group is ignored.
        Bootstrap.assertMainThread()
        val model = YoModel.showcaseRepo.showcaseModel;
        try {
            val id = item.id.toLong()
            model.groups.firstOrNull { it.groupId == id }?.let { groupModel ->
                groupModel.localModel.isNew = item.isNew
                groupModel.localModel.isNotified = true
                YoModel.showcaseRepo.writeGroupAsync(groupModel)
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "LandscapeOrganizer::ShowcaseViewItemRepository"

        fun createItem(category: String, landscapeModel: ShowcaseLandscapeModel): LandscapeViewItem {
            val id = landscapeModel.id.toString()
            // The view item is keyed on the resolved landscape id, while shortId keeps the raw
            // server id that the thumbnail URL is also built from.
            val landscapeId = LandscapeServer.resolveFenneRenId(id)
            val item = LandscapeViewItem(category, landscapeId)
            item.shortId = id

            item.name = landscapeModel.name
            item.isLocal = false
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(id)
            // Download counts are copied only for category "13"; other categories keep the item's
            // default.
            if ("13".equals(category, ignoreCase = true)) {
                item.downloads = landscapeModel.downloads.toInt()
            }
            item.hasNightView = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT)
            item.hasWater = landscapeModel.isWithWater
            return item
        }
    }
}
