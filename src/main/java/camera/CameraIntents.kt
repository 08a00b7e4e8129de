package camera

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

/** Intents that take a photo with a camera app, written to a given uri. */
object CameraIntents {
    @JvmStatic
    fun create(context: Context, output: Uri): Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, output)
        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** Null when no camera app can take the photo. */
    @JvmStatic
    fun createCaptureIntent(context: Context, output: Uri): Intent? {
        val intent = create(context, output)
        return if (intent.resolveActivity(context.packageManager) != null) intent else null
    }
}
