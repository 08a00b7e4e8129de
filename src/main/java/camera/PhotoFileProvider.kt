package camera

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Makes the file a camera app writes a new photo to, and the content uri it is given; null when
 * the file can't be made.
 */
object PhotoFileProvider {
    const val AUTHORITY = "yo.free.fileprovider"

    @JvmStatic
    fun createUri(context: Context): Uri? {
        return try {
            val dir = File(context.cacheDir, "photos")
            if (!dir.exists() && !dir.mkdirs()) return null
            val file = File.createTempFile("photo_", ".jpg", dir)
            FileProvider.getUriForFile(context, AUTHORITY, file)
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
