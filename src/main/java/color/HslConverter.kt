/*
 * toHsl fills an HslColor that the caller owns rather than returning a new one, so one object can
 * be reused. toRgb reads it back into an int, and alpha passes through both directions untouched.
 */
package color

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Converts 0xAARRGGBB colours to HSL and back. */
object HslConverter {
    fun toHsl(argb: Int, out: HslColor) {
        val r = (argb shr 16 and 0xff) / 255f
        val g = (argb shr 8 and 0xff) / 255f
        val b = (argb and 0xff) / 255f
        val hi = max(r, max(g, b))
        val lo = min(r, min(g, b))
        val d = hi - lo
        val l = (hi + lo) / 2
        out.alpha = argb ushr 24
        out.setLightness(l)
        // Grey has no saturation. Otherwise chroma is divided by 1 - |2l - 1|: pure red has d = 1
        // and l = 0.5, which gives 1.
        out.saturation = if (d == 0f) 0f else d / (1 - abs(2 * l - 1))
        var h = when {
            d == 0f -> 0f
            // The % 6 keeps a red-dominant hue within one sector. A negative result becomes
            // positive below: magenta gives -60, which becomes 300.
            hi == r -> 60 * (((g - b) / d) % 6)
            hi == g -> 60 * ((b - r) / d + 2)
            else -> 60 * ((r - g) / d + 4)
        }
        if (h < 0) h += 360
        out.hue = h
    }

    fun toRgb(hsl: HslColor): Int {
        val l = hsl.getLightness()
        val c = (1 - abs(2 * l - 1)) * hsl.saturation
        val hp = hsl.hue / 60
        val x = c * (1 - abs(hp % 2 - 1))
        // hp.toInt() picks the 60-degree sector. Hue 360 gives 6 and x = 0, so it falls to the
        // else sector and comes out red.
        val (r, g, b) = when (hp.toInt()) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        // m lifts every channel so the result has lightness l, and coerceIn keeps rounding within
        // 0..255.
        val m = l - c / 2
        fun channel(v: Float) = ((v + m) * 255).roundToInt().coerceIn(0, 255)
        return (hsl.alpha shl 24) or (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
    }
}
