package street

import geometry.FloatRange

/** A street of the landscape: the stretch from left to right (view units) along the line y. */
class Street(left: Float, right: Float, var y: Float = 0f) {
    val bounds = FloatRange(left, right)

    val left: Float
        get() = bounds.start

    val right: Float
        get() = bounds.end

    val width: Float
        get() = right - left
}
