package ka

import kotlin.math.exp as expOf

/**
 * Interpolation helpers of the ka callers: smoothstep and normalize take the value first,
 * smoothStep and interpolate take the range first and the value last.
 */
object Interpolation {
    /** Position of x in [a, b]: a gives 0, b gives 1, not clamped. */
    fun normalize(x: Float, a: Float, b: Float) = (x - a) / (b - a)

    /** 0 up to edge0, 1 from edge1 on, linear in between. */
    fun interpolate(edge0: Float, edge1: Float, x: Float) = normalize(x, edge0, edge1).coerceIn(0f, 1f)

    /** 0 at edge0, 1 at edge1, smooth in between; the edges may be given in falling order. */
    fun smoothstep(x: Float, edge0: Float, edge1: Float): Float {
        val t = interpolate(edge0, edge1, x)
        return t * t * (3 - 2 * t)
    }

    fun smoothStep(edge0: Float, edge1: Float, x: Float) = smoothstep(x, edge0, edge1)

    fun exp(v: Float) = expOf(v)
}
