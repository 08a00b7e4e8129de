package app.worker

import app.importer.LegacyStorage
import folders.LandscapeFolder
import geometry.ContextHolder
import java.io.File

/**
 * After the landscapes moved into the app's storage, deletes the copies left on the shared
 * storage: each legacy file whose copy stands in the app's folder, with the same size.
 */
class PostMigrationThread : Thread("PostMigration") {
    override fun run() {
        val context = ContextHolder.context
        val mode = app.migration.MigrationWizard.MODE
        val target = File(LandscapeFolder(context.filesDir.path).pathFor(mode))
        for (file in LegacyStorage.listFiles(File(LegacyStorage(context).getPath(mode)))) {
            val copy = File(target, file.name)
            if (copy.isFile && copy.length() == file.length()) file.delete()
        }
    }
}
