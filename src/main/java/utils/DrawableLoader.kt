/*
 * Loads a drawable resource, and throws IllegalStateException when ContextCompat returns null.
 */
package utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object DrawableLoader {
    fun load(context: Context, id: Int): Drawable = checkNotNull(ContextCompat.getDrawable(context, id))
}
