package app.mask

import android.content.Intent

/** The intent that picks the photo a landscape is cut out of. */
object MaskIntents {
    @JvmStatic
    fun createPickIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
    }
}
