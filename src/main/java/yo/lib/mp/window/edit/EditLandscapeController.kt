package yo.lib.mp.window.edit

import app.window.LandscapeWindow
import image.MaskBitmap
import rs.core.task.Task2
import label.TextLabel
import rs.lib.mp.pixi.Container
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.log
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The in-window wizard that makes a landscape of the user's from a photo: it puts the window in
 * the edit mode and runs its pages one after another, each started when the one before is done.
 * A page that fails, or back on the first page, ends the wizard.
 */
class EditLandscapeController(val win: LandscapeWindow) {

    /** The hint that the pages show over the landscape. */
    val messageLabel: TextLabel by lazy { TextLabel().apply { name = "edit-message-label"; setup(); isVisible = false } }

    /** The wizard has ended: null when all its pages were done, else why it stopped. */
    val onFinish = EventSignal<RsError?>()

    /** The horizon page, which a page may open over itself. */
    val horizonPage: HorizonPage by lazy { HorizonPage() }

    /** The row of the pages' own buttons. */
    val hContainer: Container by lazy { Container().apply { name = "edit-h-container" } }

    /** Once the HUD is laid out, the running GL page lays its controls out over it. */
    private val layoutListener = EventListener<Any?> { (currentPage as? GlPage)?.let { if (it.isGlRunning) it.onAfterScreenLayout() } }

    private val queue = ArrayList<Page>()
    private val stack = ArrayList<Page>()
    private var landscapeId: String? = null
    var isCancelled = false
        private set

    val currentPage: Page?
        get() = stack.lastOrNull()

    /** Starts the pages in their order over the window in the edit mode. */
    fun start(pages: List<Page>) {
        log("AuthorLandscape.Wizard", "start $pages")
        isCancelled = false
        queue.clear()
        queue.addAll(pages)
        win.setMode(LandscapeWindow.Mode.EDIT_LANDSCAPE)
        messageLabel.isVisible = false
        win.getStageController().getScreen().addChild(messageLabel)
        win.getStageController().getScreen().addChild(hContainer)
        win.getStageController().getScreen().onLayout.add(layoutListener)
        startNext()
    }

    /** Opens a page over the current one; the current one goes on once the page is done. */
    fun pushPage(page: Page) {
        page.host = this
        stack.add(page)
        page.onFinish.once { e -> onPageFinish(page, e) }
        page.start()
    }

    /** Takes the user's "next" on the current page. */
    fun next() {
        currentPage?.done()
    }

    /** Back: the current page is cancelled and the wizard ends; false when no wizard runs. */
    fun onBackAction(): Boolean {
        if (win.mode != LandscapeWindow.Mode.EDIT_LANDSCAPE) return false
        isCancelled = true
        val page = currentPage
        if (page != null && page.isRunning) page.cancel() else finish(null)
        return true
    }

    fun setLandscapeId(value: String) {
        landscapeId = value
    }

    fun requireLandscapeId(): String = checkNotNull(landscapeId) { "landscapeId missing" }

    /** Writes the landscape's manifest, as the pages left it, into its folder. */
    fun requestSave() {
        val id = landscapeId ?: return
        val info = LandscapeInfoCollection.getOrNull(id) ?: return
        YoModel.landscapeManager.diskRepo.saveFile(id, LandscapeManifest.FILE_NAME, info.manifest.serializeToString()).start()
    }

    private fun onPageFinish(page: Page, e: RsError?) {
        if (!stack.remove(page)) return
        if (e != null || isCancelled) {
            finish(e)
            return
        }
        if (stack.isEmpty()) startNext()
        else stack.last().let { if (it is GlPage) win.glThreadController.post { it.layout() } }
    }

    private fun startNext() {
        if (queue.isEmpty()) {
            finish(null)
            return
        }
        pushPage(queue.removeAt(0))
    }

    private fun finish(e: RsError?) {
        log("AuthorLandscape.Wizard", "finish, error=$e, cancelled=$isCancelled")
        queue.clear()
        val pages = stack.reversed()
        stack.clear()
        pages.forEach { if (it.isRunning) it.cancel() }
        // A wait that a native page left showing ends with the wizard.
        waitScreenManualTask?.takeIf { it.isRunning }?.done()
        waitScreenManualTask = null
        messageLabel.parent?.removeChild(messageLabel)
        hContainer.parent?.removeChild(hContainer)
        win.getStageController().getScreen().onLayout.remove(layoutListener)
        win.setMode(LandscapeWindow.Mode.REGULAR)
        onFinish.dispatch(e)
    }

    /** The photo picked for the landscape, and the sky's mask over it once cut out. */
    var photoJpg: MaskBitmap? = null
    var maskPng: MaskBitmap? = null

    /** What the wait screen shows for while the native pages work; done once the landscape shows. */
    var waitScreenManualTask: Task2? = null

    private var pendingSaveTask: LandscapeDiskTask? = null
    private var diskTask: LandscapeDiskTask? = null

    /** The save that the next disk operation runs: the pages put the landscape's files in it. */
    fun requestPendingSaveTask(): LandscapeDiskTask =
        pendingSaveTask ?: LandscapeDiskTask(requireLandscapeId()).also { pendingSaveTask = it }

    /** Starts the pending save once no other save runs. */
    fun checkNextDiskOperation() {
        if (diskTask != null) return
        val task = pendingSaveTask ?: return
        pendingSaveTask = null
        diskTask = task
        task.onFinishSignal.once {
            diskTask = null
            checkNextDiskOperation()
        }
        task.start()
    }

    /** Opens the landscape in the window; [callback] gets null once it shows, else the error. */
    fun openLandscape(callback: (RsError?) -> Unit) {
        val task = win.openLandscape(requireLandscapeId(), true) ?: return callback(null)
        task.onFinishSignal.once { callback(task.error) }
    }
}
