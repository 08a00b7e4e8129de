package image

import android.graphics.Bitmap

/** A decoded image of the app, over an Android bitmap. */
class RsBitmap(val bitmap: Bitmap) {
    val width: Int
        get() = bitmap.width
    val height: Int
        get() = bitmap.height
}
