package ui

import rs.lib.mp.pixi.DpiScales
import rs.lib.mp.pixi.UiDpiIds

/** Where the UI texture atlas of a dpi id lies, and the scale it is drawn at. */
object UiAtlasInfo {
    fun getAtlasPath(dpiId: Int): String = "ui/atlas_" + UiDpiIds.allIds()[dpiId]

    fun getAtlasScale(dpiId: Int): Float = DpiScales.INSTANCE.getScale(dpiId)
}
