package kh

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Where the camera writes a photo it takes: a new file in the app's cache, shared through the app's file provider. */
object CameraUris {
    /** Null when the file can't be made. */
    @JvmStatic
    fun createImageUri(context: Context): Uri? {
        val dir = File(context.cacheDir, "camera")
        if (!dir.isDirectory && !dir.mkdirs()) return null
        val file = File(dir, "photo-" + System.currentTimeMillis() + ".jpg")
        return FileProvider.getUriForFile(context, "yo.free.fileprovider", file)
    }
}
