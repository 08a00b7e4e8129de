/*
 * Drives a landscape cover screen. It picks cover and thumbnail URIs from the kind of landscape id
 * (remote, local/content or native), hands them to callbacks set by the view, and fills the
 * author, night-view and water signals from the landscape manifest. The view must assign every
 * lateinit callback before onViewCreated, which sets landscapeItem and starts the first load.
 * isLoading blocks overlapping loads: an item update during a load sets reloadPending, and
 * onCoverLoaded then restarts the load. Manifest loads for non-native ids run as one cancellable
 * task, and onDispose cancels it and drops all signal listeners.
 */
package landscape.cover

import app.download.Base64
import viewmodel.LandscapeViewItem
import bootstrap.Bootstrap
import parcel.ParcelableMap
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.file.FileHandle
import rs.core.log
import rs.core.task.TaskEvent
import rs.lib.mp.ui.BaseViewModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

class CoverViewModel : BaseViewModel() {
    companion object {}

    /**
     * Reading any of these callbacks before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onLoadThumbnail: (String) -> Unit
    lateinit var onLoadCover: (String) -> Unit
    lateinit var onLoadCoverForItem: (LandscapeViewItem) -> Unit
    lateinit var nativeLandscapeThumbnailUriFactory: (String) -> String
    lateinit var onOpenUrl: (String) -> Unit

    lateinit var landscapeItem: LandscapeViewItem
        private set

    /**
     * Set by populateLandscapeInfo only when the author is non-empty; run later by
     * invokePendingPhotoAction.
     */
    private var pendingPhotoAction: (() -> Unit)? = null
    private var loadTask: LandscapeManifestLoadTask? = null

    private var reloadPending = false

    val isLoading = ObservableValue(false)
    val isCoverReady = ObservableValue(false)

    /**
     * Photo author of the default view, or null.
     */
    @JvmField
    val photoAuthorSignal = ObservableValue<String?>(null)

    @JvmField
    val hasNightViewSignal = ObservableValue(false)
    @JvmField
    val hasWaterSignal = ObservableValue(false)

    private fun cancelLoadTask() {
        val task = loadTask ?: return
        // Listeners are removed before cancel so onManifestLoaded, which writes into this view
        // model, is no longer reached through this task.
        task.onFinishSignal.removeAll()
        task.cancel()
        loadTask = null
    }

    private fun loadCover() {
        log("CoverViewModel", "load: $landscapeItem")
        // Throws IllegalStateException while a load is active, so setIsLoading(false) must come
        // before any call that reloads.
        check(!isLoading.getValue()) { "Already loading" }

        Bootstrap.ensureInitialized()
        setIsLoading(true)

        // Clearing here means a queued reload is consumed by this load.
        reloadPending = false

        ensureManifestLoaded()

        var uri: String? = null
        val id = landscapeItem.landscapeId
        if (LandscapeInfo.isRemote(id)) {
            val fileName = LandscapeServer.createFileDownloadUri(landscapeItem.landscapeId, "photo.jpg")
            val dir = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
            val fileNameShort = Base64.toFileName(fileName)
            uri = "file://" + FileHandle(dir.getPath(), fileNameShort).getPath()
        } else if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)) {
            // Local and content ids are loaded by the view itself; no thumbnail is requested, and
            // isLoading stays true.
            onLoadCoverForItem.invoke(landscapeItem)
            return
        } else if (LandscapeInfo.isNative(id)) {
            // Throws if a native item has no coverId.
            uri = LandscapeServer.createNativeLandscapeCoverDownloadUri(checkNotNull(landscapeItem.coverId))
        }
        // Throws for an id that matches none of the kinds above.
        checkNotNull(uri)

        if (LandscapeInfo.isNative(id)) {
            val nativeLandscapeId = NativeLandscapeIds.findShortId(id)
            val thumbnailUri = nativeLandscapeThumbnailUriFactory.invoke(nativeLandscapeId)
            onLoadThumbnail.invoke(thumbnailUri)
        } else if (LandscapeInfo.isRemote(id)) {
            // If a remote item has no thumbnailUrl, an empty string is passed.
            onLoadThumbnail.invoke(landscapeItem.thumbnailUrl ?: "")
        }

        onLoadCover.invoke(uri)
    }

    /**
     * Native landscapes use the cached info if present; others load the manifest asynchronously.
     */
    private fun ensureManifestLoaded() {
        // Native ids use only the cache; when nothing is cached, the signals stay unset until
        // onLandscapeInfoChanged supplies the info.
        if (LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            val cached = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
            if (cached != null) {
                populateLandscapeInfo(cached)
            }
        } else {
            requestManifestLoad()
        }
    }

    /**
     * Async path: launch a manifest load, replacing one in progress.
     */
    private fun requestManifestLoad() {
        // Only one manifest load runs at a time; a second request replaces the one in flight.
        cancelLoadTask()
        val item = landscapeItem
        val task = LandscapeManifestLoadTask(item.landscapeId)
        // The task itself is passed along so the handler can check its success.
        task.onFinishSignal.add(EventListener.create { e: TaskEvent -> onManifestLoaded(task, this, e) })
        loadTask = task
        task.start()
    }

    private fun onManifestLoaded(task: LandscapeManifestLoadTask, viewModel: CoverViewModel, event: rs.core.task.TaskEvent) {
        if (task.isSuccess) {
            // The info is looked up by the current item's id; onItemUpdated cancels the old task,
            // so this matches the item the task was started for.
            val info = LandscapeInfoCollection.getOrNull(viewModel.landscapeItem.landscapeId)
            if (info != null) {
                val item = viewModel.landscapeItem
                // An existing landscapeInfo on the item is kept, not replaced.
                if (item.landscapeInfo == null) {
                    item.landscapeInfo = info
                }
                viewModel.populateLandscapeInfo(info)
            }
        }
        // Cleared whether or not the load succeeded.
        viewModel.loadTask = null
    }

    /**
     * Populates photo author, night view, and water info from [info].
     * Does nothing if the manifest is not yet loaded.
     */
    private fun populateLandscapeInfo(info: LandscapeInfo) {
        if (!info.hasManifest) {
            log("populateLandscapeInfo: manifest NOT loaded")
            return
        }

        val author = info.manifest.defaultView.photoAuthor
        photoAuthorSignal.setValue(author)

        // A null or empty author clears the action, making invokePendingPhotoAction a no-op.
        if (!author.isNullOrEmpty()) {
            val url = info.manifest.defaultView.photoUrl
            // The URL is captured now; if it is null, notifyPhotoUrl does not call onOpenUrl.
            pendingPhotoAction = { notifyPhotoUrl(url,this) }
        } else {
            pendingPhotoAction = null
        }

        hasNightViewSignal.setValue(info.manifest.hasView(LandscapeViewInfo.ID_NIGHT))
        hasWaterSignal.setValue(info.manifest.defaultView.water != null)
    }


    private fun notifyPhotoUrl(s: String?, viewModel: CoverViewModel) {
        if (s != null) {
            onOpenUrl.invoke(s)
        }
    }

    override fun onDispose() {
        cancelLoadTask()
        isLoading.removeAll()
        isCoverReady.removeAll()
        photoAuthorSignal.removeAll()
        hasNightViewSignal.removeAll()
        hasWaterSignal.removeAll()
    }

    fun invokePendingPhotoAction() {
        pendingPhotoAction?.invoke()
    }

    /**
     * Because loadCover checks isLoading, the view must reset it before calling this, or a pending
     * reload throws.
     */
    fun onCoverLoaded() {
        log("CoverViewModel", "onCoverLoaded: isReloadPending=$reloadPending")
        if (reloadPending) {
            loadCover()
        }
    }

    /**
     * Called when bound data item changes. If already loading, sets reload pending.
     *
     * @param item new landscape item
     */
    fun onItemUpdated(item: LandscapeViewItem) {
        log("CoverViewModel", "onItemUpdated: item=$item")
        landscapeItem = item
        // Any manifest load for the previous item is dropped before the new item is handled.
        cancelLoadTask()

        if (isLoading.getValue()) {
            reloadPending = true
            return
        }

        loadCover()
    }

    fun onLandscapeInfoChanged(landscapeInfo: LandscapeInfo) {
        populateLandscapeInfo(landscapeInfo)
    }


    fun requestCoverForItem() {
        // Throws if the cover is already marked ready.
        check(false == isCoverReady.getValue())

        onLoadCoverForItem.invoke(landscapeItem)
    }

    fun onViewCreated(args: ParcelableMap) {
            // args must carry the item under the "item" key.
            val item : LandscapeViewItem = LandscapeViewItem.fromMap(args.getMap("item"))
            val cached = LandscapeInfoCollection.getOrNull(item.landscapeId)
            if (cached != null) {
                item.landscapeInfo = cached
            }
        landscapeItem = item

        log("CoverViewModel", "onViewCreated: item=$landscapeItem")
        check(false == landscapeItem.isPlaceholder)

        // An active load is left running, and no reload is queued here.
        if (isLoading.getValue()) return

        reloadPending = false
        loadCover()
    }

    fun cancel() {
        cancelLoadTask()
    }

    fun setIsLoading(value: Boolean) {
        // Unchanged values return early, so listeners are notified only on real changes.
        if (value == isLoading.getValue()) return
        isLoading.setValue(value)
        log("CoverViewModel", "setIsLoading: $value")
    }
}
