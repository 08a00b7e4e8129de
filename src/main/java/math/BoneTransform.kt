package math

import app.math.Vector2
import kotlin.math.sqrt

/**
 * A 3D vector (x, y, z); also a velocity, a force or an RGB triple.
 * Every accessor shares one array, so writing through any of them changes the vector.
 */
class BoneTransform @JvmOverloads constructor(x: Float, y: Float = x, z: Float = x) {
    @JvmField val data = floatArrayOf(x, y, z)
    @JvmField val values = data
    @JvmField val components = data
    @JvmField val v = data

    constructor(xy: Vector2, z: Float) : this(xy.data[0], xy.data[1], z)

    fun coords() = data
    fun values() = data
    fun getComponents() = data

    operator fun times(f: Float) = BoneTransform(data[0] * f, data[1] * f, data[2] * f)

    fun length() = sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2])

    override fun toString() = "[${data[0]}, ${data[1]}, ${data[2]}]"
}
