package app.landscape.download

/**
 * The landscape's parallax: the offset from the parallax source pans the landscape's content by
 * the change since the last offset. A frozen parallax keeps the content where it is.
 */
class LandscapeParallax(private val view: LandscapeView) {
    var frozen = false
    private var offsetX = 0f
    private var offsetY = 0f

    /** The moving layers: the view's content, once it has one. */
    fun getCount(): Int = if (view.content == null) 0 else 1

    fun isFrozen(): Boolean = frozen

    fun setOffset(x: Float, y: Float) {
        view.panBy(x - offsetX, y - offsetY)
        offsetX = x
        offsetY = y
    }
}
