package anim

import kotlin.math.PI
import kotlin.math.cos

/** Eases in and out: 0 at 0, 0.5 at 0.5, 1 at 1, slowest at both ends. */
open class Interpolator : android.view.animation.Interpolator {
    override fun getInterpolation(input: Float) = (1f - cos(PI * input).toFloat()) / 2f
}
