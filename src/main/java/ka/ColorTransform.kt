package ka

import math.BoneTransform

/**
 * A colour transform that scales the red, green, blue and alpha of what it is applied to, with no
 * offsets. [data] is its transform in the 8-float form that the renderer takes (the four
 * multipliers, then four zero offsets).
 */
class ColorTransform(r: Float, g: Float, b: Float, a: Float = 1f) {
    @JvmField
    val data = floatArrayOf(r, g, b, a, 0f, 0f, 0f, 0f)

    /** The multipliers come from an RGB triple. */
    constructor(rgb: BoneTransform, a: Float) : this(rgb.data[0], rgb.data[1], rgb.data[2], a)

    fun toArray() = data
}
