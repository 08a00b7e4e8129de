package parts

import app.landscape.download.LandscapeComponent
import rs.lib.mp.pixi.Sprite

/**
 * Plants in front of a landscape: sprites of one texture at [scale], set [spread] apart between
 * minX and maxX at the bottom of the landscape's view. Its preset names the season whose art it
 * shows; null: the season of the landscape's context.
 */
class ForegroundLayer(name: String) : LandscapeComponent(name) {
    var preset: String? = null
        private set
    private var scale = 1f
    private var spread = 0f
    private var minX = 0f
    private var maxX = 0f
    private var texturePath: String? = null

    fun setPreset(value: String?) {
        preset = value
    }

    fun setScale(value: Float) {
        scale = value
    }

    fun setSpread(value: Float) {
        spread = value
    }

    fun setMinX(value: Float) {
        minX = value
    }

    fun setMaxX(value: Float) {
        maxX = value
    }

    fun setTexturePath(value: String) {
        texturePath = value
    }

    override fun doInit() {
        val path = texturePath ?: return
        val step = if (spread > 0f) spread else maxX - minX
        val y = landscapeView?.height ?: 0f
        var x = minX
        while (x <= maxX) {
            val sprite = Sprite(null)
            sprite.name = path
            sprite.x = x
            sprite.y = y
            sprite.setScaleX(scale)
            sprite.setScaleY(scale)
            container.addChild(sprite)
            if (step <= 0f) break
            x += step
        }
    }
}
