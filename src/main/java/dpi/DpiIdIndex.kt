package dpi

import rs.lib.mp.pixi.DisplayDensity

/** The dpi id (0 to 4) that this display's textures are drawn at. */
object DpiIdIndex {
    fun currentIndex(): Int = DisplayDensity.current()
}
