/*
 * Builds the intent that opens the sky eraser activity on an image, and turns that activity's
 * result intent into a SkyEraserResult.
 */
package editor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.editor.SkyEraserResult
import yo.skyeraser.activity.SkyEraserActivity

/** Opens the photo editor on a photo, and reads what it saved. */
object SkyEraserIntents {
    const val EXTRA_LANDSCAPE_UPDATED = "param_landscape_updated"
    const val EXTRA_NEW_LANDSCAPE = "param_new_landscape"

    @JvmStatic
    fun createOpenIntent(context: Context, imageUri: Uri, extras: Bundle?): Intent {
        val intent = Intent(context, SkyEraserActivity::class.java)
        intent.action = SkyEraserActivity.ACTION_OPEN_NEW_PHOTO
        intent.data = imageUri
        // Lets the opened activity read the image URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (extras != null) intent.putExtras(extras)
        return intent
    }

    @JvmStatic
    fun parseResult(data: Intent?): SkyEraserResult? {
        if (data == null) return null
        // A missing new-landscape extra gives null, and a missing update flag gives false.
        return SkyEraserResult(data.getStringExtra(EXTRA_NEW_LANDSCAPE), data.getBooleanExtra(EXTRA_LANDSCAPE_UPDATED, false))
    }
}
