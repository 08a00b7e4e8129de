package viewport

/**
 * The part of a landscape's scene that its camera shows: (x, y) is where the scene's origin
 * appears in the view, width and height its size, and depth how far the camera stands from the
 * scene's picture plane (landscape units).
 */
class ViewportConfig {
    var x = 0f
        private set
    var y = 0f
        private set
    var width = 0f
        private set
    var height = 0f
        private set
    var depth = 1f
        private set

    /** The camera's distance from the picture plane. */
    val z: Float
        get() = depth

    fun setX(value: Float) {
        x = value
    }

    fun setY(value: Float) {
        y = value
    }

    fun setWidth(value: Float) {
        width = value
    }

    fun setHeight(value: Float) {
        height = value
    }

    fun setDepth(value: Float) {
        depth = value
    }
}
