package o9

import kotlin.math.PI
import kotlin.math.cos

object Easing {
    /**
     * A value pulsing between 1 - depth and 1, `perMinute` times a minute of `time` seconds:
     * 1 at time 0, 1 - depth half a period later.
     */
    fun pulse(time: Float, perMinute: Float, depth: Float) =
        1f - depth * (1f - cos(2 * PI * time * perMinute / 60f).toFloat()) / 2f
}
