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

    /** The view x of a scene point x across at z into the scene: depth is the distance of the picture plane. */
    fun projectX(x: Float, z: Float): Float = x * depth / z

    /** The view y of a scene point y up at z into the scene, below the horizon raised by offsetY. */
    fun projectY(y: Float, z: Float): Float = offsetY - y * depth / z
}
