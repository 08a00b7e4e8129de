package s8

import app.wallpaper.BitmapCache

/**
 * The bitmaps the app still holds, for the leak check when a window closes.
 */
object BitmapManager {
    fun hasItems(): Boolean = Flags.enabled && BitmapCache.heldKeys().isNotEmpty()

    fun dump(): String = BitmapCache.heldKeys().joinToString("\n")
}
