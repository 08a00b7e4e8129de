package scene

/**
 * The camera of a landscape view: where it stands and the point it looks at (view units), its
 * zoom (scale) and its height above the ground. A disabled camera stays where it is put.
 */
class Camera {
    var x = 0f
    var y = 0f
    var targetX = 0f
    var targetY = 0f
    var scale = 1f
    var height = 0f
        private set
    private var enabled = true
    /** The landscape whose view the camera belongs to. */
    var landscape: app.landscape.download.Landscape? = null

    fun setPosition(x: Float, y: Float) {
        setPosition(x, y, x, y)
    }

    /** Stands at (x, y) and looks at (targetX, targetY). */
    fun setPosition(x: Float, y: Float, targetX: Float, targetY: Float) {
        this.x = x
        this.y = y
        this.targetX = targetX
        this.targetY = targetY
    }

    fun setHeight(value: Float) {
        height = value
    }

    fun setZoom(value: Float) {
        scale = value
    }

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /** A point of the view to look at, set by [apply] once [invalidate]d; null for none. */
    var focus: app.math.Vector2? = null
    private var invalid = false

    /** The width of the view the camera looks through. */
    fun getWidth(): Float = landscape?.getViewWidth()?.toFloat() ?: 0f

    /** The height of the view the camera looks through (not [height], the camera's own). */
    @JvmName("getViewHeight")
    fun getHeight(): Float = landscape?.getViewHeight()?.toFloat() ?: 0f

    fun invalidate() {
        invalid = true
    }

    fun apply() {
        if (!invalid) return
        invalid = false
        focus?.let { targetX = it.x; targetY = it.y }
    }
}
