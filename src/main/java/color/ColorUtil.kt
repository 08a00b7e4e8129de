package color

import app.math.Color
import ka.ColorTransform

/**
 * Colour transforms are float arrays of 8: the red, green, blue and alpha multipliers, then the
 * red, green, blue and alpha offsets. Colours given as ints are 0xAARRGGBB.
 */
object ColorUtil {
    /** Keeps the colours and scales alpha by the given value: 1 leaves a slot as it is, 0 hides it. */
    fun createColorTransform(alpha: Float = 1f) = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    fun colorTransform(alpha: Float) = createColorTransform(alpha)

    fun alphaTransform(alpha: Float) = createColorTransform(alpha)

    fun createColorMatrix() = createColorTransform()

    /** Multiplies by the colour's channels, alpha included. */
    fun createTintTransform(color: Color) = floatArrayOf(color.r, color.g, color.b, color.a, 0f, 0f, 0f, 0f)

    fun copyTransform(source: FloatArray) = source.copyOf()

    fun copy(source: FloatArray) = source.copyOf()

    fun copyTransform(source: FloatArray, target: FloatArray) {
        source.copyInto(target)
    }

    /**
     * Makes target the transform that applies target first and then other: the multipliers
     * multiply, and target's offsets are scaled by other's multipliers before other's offsets
     * are added. Returns target.
     */
    fun combine(target: FloatArray, other: FloatArray): FloatArray {
        for (i in 0..3) {
            target[i + 4] = target[i + 4] * other[i] + other[i + 4]
            target[i] *= other[i]
        }
        return target
    }

    fun applyLight(target: FloatArray, light: FloatArray) = combine(target, light)

    /** Scales the red, green and blue multipliers by the colour: 0x777777 darkens to about 47%. */
    fun tint(target: FloatArray, rgb: Int): FloatArray {
        target[0] *= channel(rgb, 16)
        target[1] *= channel(rgb, 8)
        target[2] *= channel(rgb, 0)
        return target
    }

    /** Sets the multipliers to the colour, with full alpha and no offsets. */
    fun setColor(target: FloatArray, rgb: Int) {
        createColorTransform().copyInto(target)
        tint(target, rgb)
    }

    /** Each value moves from a toward b by f: 0 gives a, 1 gives b. Returns a new transform. */
    fun mix(a: FloatArray, b: FloatArray, f: Float) = FloatArray(a.size) { a[it] + (b[it] - a[it]) * f }

    /** Channel by channel product of two colours, keeping the first one's alpha. */
    fun multiply(a: Int, b: Int): Int {
        fun product(shift: Int) = ((a shr shift and 0xff) * (b shr shift and 0xff) / 255) shl shift
        return (a and 0xff000000.toInt()) or product(16) or product(8) or product(0)
    }

    private fun channel(rgb: Int, shift: Int) = (rgb shr shift and 0xff) / 255f

    /** A new transform: source followed by the multipliers of ct. */
    fun combine(source: FloatArray, ct: ColorTransform) = combine(source.copyOf(), ct.data)

    fun multiply(source: FloatArray, ct: ColorTransform) = combine(source, ct)

    /** A new transform whose multipliers are those of source scaled by those of ct. */
    fun tint(source: FloatArray, ct: ColorTransform) = FloatArray(source.size) { if (it < 4) source[it] * ct.data[it] else source[it] }
}
