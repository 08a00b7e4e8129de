package decoration

import app.landscape.download.LandscapeView
import rs.lib.mp.pixi.ColorRect
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** A decoration hung at a window of the street (a flag, a garland): a plain coloured shape. */
class WindowDecoration(landscapeView: LandscapeView) : LandscapeActor(landscapeView, ColorRect()) {
    init {
        val shape = content as ColorRect
        shape.color = 0xc8102e
        shape.setSize(40f, 24f)
        shape.pivotX = 0f
        shape.pivotY = 24f
    }
}
