package share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object ShareUtils {
    /** A content uri for [file] from the FileProvider declared under [authority]. */
    @JvmStatic
    fun getUriForFile(context: Context, file: File, authority: String): Uri =
        FileProvider.getUriForFile(context, authority, file)

    /** An intent to send the file at [uri], readable by the receiving app. */
    @JvmStatic
    fun createShareIntent(uri: Uri): Intent = Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .setType("application/octet-stream")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
