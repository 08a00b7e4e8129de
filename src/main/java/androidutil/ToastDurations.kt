/*
 * Maps a long-or-short flag to Toast's LENGTH_LONG or LENGTH_SHORT for Java callers.
 */
package androidutil

import android.widget.Toast

object ToastDurations {
    @JvmStatic
    fun fromLong(isLong: Boolean): Int = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
