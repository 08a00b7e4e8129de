package app.migration

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.importer.LegacyStorage
import app.localization.Localizer
import folders.LandscapeFolder
import rs.core.event.EventSignal
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Moves the landscapes that older versions kept on the shared storage into the app's own
 * storage, once the user agrees. [onFinish] fires once with the [Result]: OK when the files were
 * copied, CANCEL when the user declined. [isIncomplete] tells that some file stayed behind, so
 * the move is still to do.
 */
class MigrationWizard(private val fragment: Fragment, private val host: Activity) {
    enum class Result { OK, CANCEL }

    val onFinish = EventSignal<Any?>()
    private var incomplete = true
    private var dialog: AlertDialog? = null
    private var finished = false

    fun isIncomplete(): Boolean = incomplete

    fun start(type: WizardType) {
        when (type) {
            WizardType.MIGRATION -> ask()
        }
    }

    private fun ask() {
        dialog = AlertDialog.Builder(host)
            .setTitle(Localizer.translate("Landscapes"))
            .setMessage(Localizer.translate("Move your landscapes to the app's storage?"))
            .setPositiveButton(Localizer.translate("OK")) { _, _ -> finish(migrate()) }
            .setNegativeButton(Localizer.translate("Cancel")) { _, _ -> finish(Result.CANCEL) }
            .setOnCancelListener { finish(Result.CANCEL) }
            .show()
    }

    /** Copies the legacy landscape files into the app's folder of the same mode. */
    private fun migrate(): Result {
        val storage = LegacyStorage(host)
        val target = File(LandscapeFolder(host.filesDir.path).pathFor(MODE))
        target.mkdirs()
        var failed = false
        for (file in LegacyStorage.listFiles(File(storage.getPath(MODE)))) {
            try {
                file.copyTo(File(target, file.name), overwrite = true)
                // A landscape file opens from a folder of its own, as "My landscapes" lists them.
                if (file.extension == "ywl") unpack(file, File(target.parentFile, "landscape_" + file.nameWithoutExtension))
            } catch (e: Exception) {
                failed = true
            }
        }
        incomplete = failed
        return Result.OK
    }

    private fun unpack(file: File, dir: File) = ZipInputStream(file.inputStream()).use { zip ->
        dir.mkdirs()
        generateSequence { zip.nextEntry }.forEach { entry -> File(dir, File(entry.name).name).outputStream().use { zip.copyTo(it) } }
    }

    private fun finish(result: Result) {
        if (finished) return
        finished = true
        dialog = null
        if (!fragment.isAdded) return
        onFinish.dispatch(result)
    }

    fun dispose() {
        finished = true
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        /** The storage mode whose landscapes move: the one the prompt checks. */
        const val MODE = 1
    }
}
