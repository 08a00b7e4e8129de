package app.math

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * A 2D vector: x and a second coordinate (y on screen, z for ground positions).
 * The one array is shared by every accessor, so writing through any of them changes the vector.
 * Arithmetic returns new vectors and leaves both operands as they are.
 */
class Vector2 @JvmOverloads constructor(x: Float = 0f, y: Float = x) {
    @JvmField val data = floatArrayOf(x, y)
    @JvmField val values = data
    @JvmField val coords = data
    @JvmField val v = data

    fun getData() = data
    fun getValues() = data
    fun getCoords() = data
    fun values() = data
    fun coords() = data
    fun toArray() = data

    val x: Float get() = data[0]
    val y: Float get() = data[1]

    operator fun plus(o: Vector2) = Vector2(data[0] + o.data[0], data[1] + o.data[1])
    operator fun minus(o: Vector2) = Vector2(data[0] - o.data[0], data[1] - o.data[1])
    operator fun times(f: Float) = Vector2(data[0] * f, data[1] * f)
    operator fun div(f: Float) = Vector2(data[0] / f, data[1] / f)

    fun add(o: Vector2) = plus(o)
    fun offset(o: Vector2) = plus(o)
    fun sub(o: Vector2) = minus(o)
    fun subtract(o: Vector2) = minus(o)

    /** Component by component: (2, 3) by (1, 0.5) gives (2, 1.5). */
    fun mul(o: Vector2) = Vector2(data[0] * o.data[0], data[1] * o.data[1])
    fun multiply(o: Vector2) = mul(o)
    fun multiply(f: Float) = times(f)
    fun scale(f: Float) = times(f)

    fun negate() = Vector2(-data[0], -data[1])
    operator fun unaryMinus() = negate()

    fun length() = sqrt(data[0] * data[0] + data[1] * data[1])

    /** Unit vector in the same direction; the zero vector stays zero. */
    fun normalize(): Vector2 {
        val l = length()
        return if (l == 0f) Vector2(0f) else div(l)
    }

    /** Rotates counter-clockwise by degrees: (1, 0) by 90 gives (0, 1). */
    /** Scales this vector to the length, in place. */
    fun normalize(length: Float): Vector2 {
        val l = length()
        if (l > 0f) {
            data[0] *= length / l
            data[1] *= length / l
        }
        return this
    }

    fun rotate(degrees: Float): Vector2 {
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return Vector2(data[0] * c - data[1] * s, data[0] * s + data[1] * c)
    }

    fun set(x: Float, y: Float) {
        data[0] = x
        data[1] = y
    }

    fun copy() = Vector2(data[0], data[1])
    fun toOffset() = copy()

    fun replaceWith(o: Vector2) {
        data[0] = o.data[0]
        data[1] = o.data[1]
    }

    override fun toString() = "[${data[0]}, ${data[1]}]"

    companion object {
        /** A vector in a random direction, no longer than radius. */
        @JvmStatic
        fun random(radius: Float): Vector2 {
            val a = Random.nextDouble(2 * Math.PI)
            val l = radius * Random.nextFloat()
            return Vector2((cos(a) * l).toFloat(), (sin(a) * l).toFloat())
        }
    }
}
