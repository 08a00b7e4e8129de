package app.landscape

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import camera.PhotoFileProvider
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File

/**
 * The share intent of a landscape that is a single file or a document: the file itself is sent.
 * A catalogue landscape is shared as its link.
 */
object LandscapeIntentFactory {
    @JvmStatic
    fun createShareIntent(context: Context, info: LandscapeInfo): Intent {
        val id = info.id
        val intent = Intent(Intent.ACTION_SEND)
        if (LandscapeInfo.isRemote(id)) {
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, LandscapeServer.LANDSCAPE_BASE_URL + "/" + LandscapeServer.parseShortId(id))
        } else {
            val uri = if (LandscapeInfo.isContentUrl(id)) {
                Uri.parse(id)
            } else {
                FileProvider.getUriForFile(context, PhotoFileProvider.AUTHORITY, File(Uri.parse(id).path!!))
            }
            intent.type = "application/octet-stream"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return intent
    }
}
