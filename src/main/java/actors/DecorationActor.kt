package actors

import app.landscape.download.LandscapeView
import rs.lib.mp.pixi.ColorRect
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** A decoration that stands in a landscape (a flag on a pole): a plain coloured shape. */
class DecorationActor(landscapeView: LandscapeView) : LandscapeActor(landscapeView, ColorRect()) {
    init {
        val shape = content as ColorRect
        shape.color = 0x1d3c8f
        shape.setSize(30f, 60f)
        shape.pivotX = 15f
        shape.pivotY = 60f
    }
}
