package xl

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import components.AppComponents
import rs.core.event.EventListener
import rs.core.event.EventSignal
import yo.lib.mp.model.landscape.saf.LandscapeStorage

/**
 * Asks the user for the folder of their landscapes through the storage access framework. The
 * picked folder is kept with write access across restarts; resultEvent then tells how it ended.
 */
class LandscapeWizard(
    private val fragment: Fragment,
    private val resultController: ActivityResultController,
) {
    /** [result] is Activity.RESULT_OK when a folder was picked, else Activity.RESULT_CANCELED. */
    class Result(val result: Int)

    val resultEvent = EventSignal<Result>()

    fun start(action: WizardAction) {
        when (action) {
            WizardAction.SAVE_LANDSCAPE -> pickFolder()
        }
    }

    private fun pickFolder() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
        resultController.subscribe(REQUEST_PICK_FOLDER, EventListener { e ->
            onFolderPicked(e as ActivityResultController.ActivityResultEvent)
        })
        resultController.launch(REQUEST_PICK_FOLDER, fragment, intent)
    }

    private fun onFolderPicked(e: ActivityResultController.ActivityResultEvent) {
        val uri = e.intent?.data
        if (e.resultCode != Activity.RESULT_OK || uri == null) {
            resultEvent.dispatch(Result(Activity.RESULT_CANCELED))
            return
        }
        fragment.requireContext().contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        AppComponents.preferences().putString(LandscapeStorage.FOLDER_KEY, uri.toString())
        resultEvent.dispatch(Result(Activity.RESULT_OK))
    }

    companion object {
        const val REQUEST_PICK_FOLDER = 31
    }
}
