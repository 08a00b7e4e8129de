package render

/**
 * How a landscape projects depth onto its view: the vertical field of view (degrees), the raise
 * of the horizon (offsetY) and the depth of the view.
 */
class Projector {
    var fov = 45f
        private set
    var offsetY = 0f
        private set
    var depth = 1
        private set

    fun setFov(value: Float) {
        fov = value
    }

    fun setOffsetY(value: Float) {
        offsetY = value
    }

    fun setDepth(value: Int) {
        depth = value
    }
}
