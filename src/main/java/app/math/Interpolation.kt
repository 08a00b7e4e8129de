package app.math

/**
 * Interpolation helpers; the value being placed comes first, then the range it is placed in.
 */
object Interpolation {
    /** a at t = 0, b at t = 1, not clamped. */
    fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    /** Position of x in [a, b]: a gives 0, b gives 1, outside values go past 0 and 1. */
    fun normalize(x: Float, a: Float, b: Float) = (x - a) / (b - a)

    fun clipFloat(v: Float, min: Float, max: Float) = if (v < min) min else if (v > max) max else v

    /** Like normalize, held to 0..1. */
    fun interpolate(x: Float, a: Float, b: Float) = clipFloat(normalize(x, a, b), 0f, 1f)

    /** From a to b at t; easing 0 is linear, any other value eases in and out. */
    fun interpolate(a: Float, b: Float, t: Float, easing: Int) =
        lerp(a, b, if (easing == 0) t else smoothStep(t, 0f, 1f))

    /** 0 at edge0, 1 at edge1, smooth in between; the edges may be given in falling order. */
    fun smoothStep(x: Float, edge0: Float, edge1: Float): Float {
        val t = interpolate(x, edge0, edge1)
        return t * t * (3 - 2 * t)
    }
}
