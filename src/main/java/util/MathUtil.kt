package util

import kotlin.math.sin

object MathUtil {
    /** Swings between 1 - amplitude and 1 as time goes on, speed in radians per unit of time. */
    @JvmStatic
    fun oscillate(time: Float, speed: Float, amplitude: Float): Float =
        1f - amplitude * (0.5f + 0.5f * sin(time * speed))

    @JvmStatic
    fun toFactor(value: Boolean): Float = if (value) 1f else 0f
}
