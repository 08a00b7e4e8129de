package app.window

import image.MaskBitmap
import gh.PhotoProvider
import rs.lib.mp.ui.ListView
import rs.lib.mp.ui.ScreenUpdater
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.ui.view.ProgressView

/**
 * The window's platform host: what the landscape window asks of the screen it lives on (the
 * screens and dialogs it opens, photos it picks, the orientation it sets). The platform's screen
 * implements it; [window] is the window it serves.
 */
abstract class MaskDialog(private val window: LandscapeWindow) {
    /** What the user did in the sky mask editor. */
    enum class MaskAction {
        DONE,
        BACK
    }

    /** Where a photo for a new landscape comes from. */
    sealed class Source {
        object Gallery : Source()
        object Camera : Source()
        class FilePath(val path: String) : Source()
    }

    /** How long a toast shows. */
    enum class Duration {
        SHORT,
        LONG
    }

    /** The window that the host's screens and dialogs open over. */
    protected val stage: LandscapeWindow
        get() = window

    abstract fun openLandscapeEditor(landscapeId: String, photo: MaskBitmap, modelMask: MaskBitmap?, callback: (String, Boolean) -> Unit)

    /** Shows one weather alert of the location ([abstractId] may be "#home"). */
    abstract fun showAbstractAlert(abstractId: String, alertId: String)

    /** Shows the weather alerts of the location. */
    abstract fun openLandscapeAbstract(abstractId: String)

    abstract fun openWindow()

    abstract fun createProgressView(okLabel: String?, cancelLabel: String?, style: Int): ProgressView

    abstract fun pickImageFrom(source: Source, format: MaskBitmap.Format, callback: (MaskBitmap?) -> Unit)

    abstract fun sendEmail(email: String, subject: String, text: String): Boolean

    abstract fun showMessage(title: String, message: String)

    abstract fun showToast(text: String, duration: Duration)

    abstract fun showMainOrTvMenu()

    abstract fun setLandscapeOrientation()

    abstract fun setPortraitOrientation()

    abstract fun ensureLandscapeStorage()

    abstract fun createPhotoProvider(): PhotoProvider

    abstract fun createScreenUpdater(): ScreenUpdater

    abstract fun createListView(items: ArrayList<*>): ListView

    abstract fun loadLandscape(landscapeId: String, callback: () -> Unit)

    abstract fun createDownloadTask(path: String, size: Int, callback: (() -> Unit)?): LoadTask

    abstract fun isWallpaperSupported(): Boolean

    /** Asks for the permissions the host's screens need; a host that needs none does nothing. */
    open fun checkPermissions() {
    }

    abstract fun showHomeConfirmation(locationId: String)

    /** True when the host took the back press. */
    abstract fun handleBackPress(): Boolean

    abstract fun finishLandscapeEditing()

    abstract fun showSettings()

    abstract fun showBindingDialog(viewModel: GeoLandscapeBindingDialogViewModel, onFinish: (String?) -> Unit)

    abstract fun organizeLandscape(landscapeId: String?, bindings: Map<String, Any?>?, callback: ((LandscapeOrganizerResult) -> Unit)?)

    abstract fun showAbout()

    /** Opens the radar screen. */
    abstract fun showLandscapeList()

    abstract fun showPurchaseOptions()

    /** Lets the user report the weather they see. */
    abstract fun refreshView()

    abstract fun showPurchase()

    abstract fun showTvSettings()

    abstract fun applyDiscountState(percent: Int)

    /** Opens the sky eraser on the landscape's photo; [onSaved] runs once the erased mask is saved. */
    abstract fun runFor(landscapeId: String, onSaved: () -> Unit)
}
