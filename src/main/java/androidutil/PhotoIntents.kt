package androidutil

import android.content.Intent

/** Intents that let the user pick a photo. */
object PhotoIntents {
    /** A photo from any document provider, which the app may keep reading. */
    @JvmStatic
    fun pickDocument(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    }

    /** A photo from the gallery. */
    @JvmStatic
    fun pickImage(): Intent = Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
    }
}
