package yo.lib.mp.model.storage

import android.net.Uri
import android.provider.DocumentsContract
import geometry.ContextHolder

/** What a content url (a document of the storage access framework) points at. */
object UrlContent {
    @JvmStatic
    fun isDirectory(url: String): Boolean =
        ContextHolder.context.contentResolver.getType(Uri.parse(url)) == DocumentsContract.Document.MIME_TYPE_DIR
}
