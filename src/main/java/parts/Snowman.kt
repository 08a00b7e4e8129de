package parts

import app.landscape.download.LandscapeComponent
import rs.lib.mp.pixi.ColorRect
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * A snowman at (positionX, positionY), width wide, its art scaled by spriteScale, standing there
 * in winter. Its art is a plain white shape.
 */
class Snowman(name: String) : LandscapeComponent(name) {
    var positionX = 0f
    var positionY = 0f
    var width = 100f
    var spriteScale = 1f
    private val body = ColorRect()

    init {
        body.color = 0xf4f6f8
    }

    override fun doAttach() {
        body.setSize(width * 0.4f, width * 0.6f)
        body.pivotX = width * 0.2f
        body.pivotY = width * 0.6f
        body.scale = spriteScale
        body.x = positionX * vectorScale
        body.y = positionY * vectorScale
        update()
    }

    override fun onContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.season) update()
    }

    private fun update() {
        val show = landscapeContext?.model?.season?.id == "winter"
        if (show == (body.parent != null)) return
        if (show) container.addChild(body) else container.removeChild(body)
    }
}
