package parts

import app.landscape.download.LandscapeComponent

/**
 * The ground of a landscape, the display object of that name, from [distance] to [depth] landscape
 * units away from the viewer. A clipped ground is cut at the edges of the landscape's view.
 */
class GroundLayer(name: String, distance: Float, depth: Float) : LandscapeComponent(name) {
    var isClipped = false
        private set

    init {
        setDistance(distance)
        setDepth(depth)
    }

    fun setClipped(value: Boolean) {
        isClipped = value
    }
}
