/*
 * Holds the current WallpaperColors and signals changes: each update path ends in setColors, which
 * dispatches only when the new value differs by equals from the stored one.
 */
package app.landscape.download

import android.app.WallpaperColors
import android.graphics.Color
import android.os.Build
import rs.core.event.EventSignal
import rs.lib.mp.pixi.TextureExtra

class WallpaperColorsHolder() {
  private var colors: WallpaperColors? = null
  private val changes = EventSignal<WallpaperColors?>()

  fun getChanges(): EventSignal<WallpaperColors?> {
    return changes
  }

  fun getColors(): WallpaperColors? {
    return colors
  }

  fun setColors(colors: WallpaperColors?) {
    if (this.colors == colors) return
    this.colors = colors
    changes.dispatch(colors)
  }

  fun updateFromMpColors(mpColors: MpColors) {
    // The WallpaperColors constructor exists from API 27 on, so on older devices MpColors are
    // ignored and the stored colors stay as they are.
    if (Build.VERSION.SDK_INT >= 27) {
      val wallpaperColors = WallpaperColors(
        Color.valueOf(mpColors.primary),
        Color.valueOf(mpColors.secondary),
        Color.valueOf(mpColors.tertiary)
      )
      setColors(wallpaperColors)
    }
  }

  fun updateFromTextureExtra(textureExtra: TextureExtra) {
    val wallpaperColors = textureExtra.wallpaperColors
    setColors(wallpaperColors)
  }
}
