package viewmodel

import androidx.lifecycle.ViewModel
import functions.BooleanCallback
import landscape.eraser.EraserViewModel
import platform.Action
import rs.core.event.EventSignal
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The editor screens' state: progress (true while busy), messages for the user, and the saving
 * of the landscape, which the eraser's model does. [landscape] is the saved landscape.
 */
class EditorViewModel : ViewModel() {
    @JvmField
    val progressSignal = EventSignal<Any?>()
    @JvmField
    var onMessage: BooleanCallback? = null
    @JvmField
    var onLandscapeSaved: BooleanCallback? = null
    @JvmField
    var onRetry: Action? = null
    @JvmField
    var landscape: LandscapeInfo? = null
    lateinit var eraser: EraserViewModel

    fun saveLandscape() {
        progressSignal.dispatch(true)
        eraser.onError = { progressSignal.dispatch(false); onMessage?.invoke(it) }
        eraser.onSaveResult = { success ->
            progressSignal.dispatch(false)
            landscape = eraser.photoData?.landscapeInfo
            onLandscapeSaved?.invoke(success)
        }
        eraser.saveLandscape()
    }
}
