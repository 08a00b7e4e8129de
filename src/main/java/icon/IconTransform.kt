/*
 * A Picasso transformation that cuts the centred square out of a bitmap.
 */
package icon

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/** Crops an image to the square in its middle. */
class IconTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val side = minOf(source.width, source.height)
        // A bitmap that is already square is returned unchanged and is not recycled.
        if (side == source.width && side == source.height) return source
        // Example: 300 by 200 gives side 200, taken from x 50, y 0.
        val result = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        source.recycle()
        return result
    }

    override fun key(): String = "square"
}
