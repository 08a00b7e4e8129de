package ae

import android.provider.DocumentsContract
import geometry.ContextHolder
import geometry.GeometryRoot
import rs.core.task.Task
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File

/**
 * Runs after the landscape wizard: copies the landscape files that the user made, kept in the
 * app's own folders, into the folder they picked, so the landscapes outlive the app. Files that
 * the folder already holds are left as they are.
 */
class WizardFinishTask : Task() {
    var copiedCount = 0
        private set

    override fun doStart() {
        val treeUri = YoStorage.landscapeStorage.folderUri ?: return done()
        val resolver = ContextHolder.context.contentResolver
        val parent = DocumentsContract.buildDocumentUriUsingTree(
            treeUri, DocumentsContract.getTreeDocumentId(treeUri)
        )
        val present = HashSet<String>()
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri, DocumentsContract.getTreeDocumentId(treeUri)
        )
        resolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use {
            while (it.moveToNext()) present.add(it.getString(0))
        }
        val root = File(GeometryRoot.instance.root(), "landscapes")
        val files = root.listFiles()?.flatMap { it.listFiles()?.toList() ?: emptyList() } ?: emptyList()
        for (file in files.filter { it.isFile && it.name !in present }) {
            val doc = DocumentsContract.createDocument(resolver, parent, MIME_TYPE, file.name) ?: continue
            resolver.openOutputStream(doc)?.use { out -> file.inputStream().use { it.copyTo(out) } }
            present.add(file.name)
            copiedCount++
        }
        done()
    }

    /** The copy runs only where the user's folder is reachable through the storage access framework. */
    class Config {
        val isEnabled: Boolean
            get() = YoStorage.isSafAvailable() && YoStorage.landscapeStorage.isStorageDirAvailable()
    }

    companion object {
        private const val MIME_TYPE = "application/octet-stream"
        @JvmField
        val config = Config()
    }
}
