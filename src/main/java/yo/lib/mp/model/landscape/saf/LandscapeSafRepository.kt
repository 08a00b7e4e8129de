/*
 * Creates, lists and writes landscape folders through DocumentsContract and the app's content
 * resolver, under the tree uri kept by the landscape storage. Each landscape id is a document uri
 * built from that tree, so an id from createLandscapeFolder or listLandscapeIds names the folder
 * that writeFile creates files in.
 */
package yo.lib.mp.model.landscape.saf

import android.net.Uri
import android.provider.DocumentsContract
import geometry.ContextHolder
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * The user's own landscapes in the folder that the user picked through the storage access
 * framework: each landscape is a folder document there, its id the folder's "content://" uri.
 */
class LandscapeSafRepository : LandscapeFileRepository() {

    override fun createLandscapeFolder(): String {
        // Creating needs a picked folder and throws IllegalStateException without one, whereas
        // listing returns an empty list.
        val tree = checkNotNull(YoStorage.landscapeStorage.folderUri) { "no landscape storage folder" }
        // A tree uri names the grant, not a document; the uri of the tree's root document is built
        // from it to serve as the parent.
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val name = "landscape_" + System.currentTimeMillis()
        val dir = DocumentsContract.createDocument(resolver(), parent, DocumentsContract.Document.MIME_TYPE_DIR, name)
        return checkNotNull(dir) { "can't create $name" }.toString()
    }

    /** The folder documents in the picked folder. */
    override fun listLandscapeIds(): List<String> {
        val tree = YoStorage.landscapeStorage.folderUri ?: return emptyList()
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val columns = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE)
        val ids = ArrayList<String>()
        resolver().query(children, columns, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Only directories count as landscapes. Column 0 is the document id and column 1
                // the mime type, following the order of the columns array.
                if (c.getString(1) == DocumentsContract.Document.MIME_TYPE_DIR) ids.add(DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)).toString())
            }
        }
        return ids
    }

    override fun writeFile(landscapeId: String, bytes: ByteArray, name: String, mimeType: String) {
        val file = checkNotNull(DocumentsContract.createDocument(resolver(), Uri.parse(landscapeId), mimeType, name)) { "can't create $name" }
        // use closes the stream after writing, also when write throws.
        checkNotNull(resolver().openOutputStream(file)).use { it.write(bytes) }
    }

    private fun resolver() = ContextHolder.context.contentResolver
}
