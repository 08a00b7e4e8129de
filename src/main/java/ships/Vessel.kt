package ships

import app.landscape.download.LandscapeView
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** A ship on the water; its art is a plain hull-coloured shape. */
class Vessel(landscapeView: LandscapeView) : LandscapeActor(landscapeView, ColorRect()) {
    init {
        val hull = content as ColorRect
        hull.color = 0x5b3a29
        hull.setSize(120f, 30f)
        hull.pivotY = 30f
    }

    fun sprite(): Vessel = this

    val renderer: Renderer
        get() = landscape.renderer
}
