/*
 * Tests color helpers. It checks that combining two eight-float color transforms applies the first
 * and then the second, that tinting with an RGB value sets the multipliers, and that channel-wise
 * multiply works. It also round-trips colors through HSL and sets lightness to 1.
 */
package color

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ColorTest {
    @Test
    fun combineAppliesTheFirstTransformThenTheSecond() {
        val a = floatArrayOf(0.5f, 1f, 1f, 1f, 0.1f, 0f, 0f, 0f)
        val b = floatArrayOf(2f, 0.5f, 1f, 0.75f, 0f, 0.2f, 0f, 0f)
        val c = ColorUtil.combine(a, b)
        // Multipliers multiply (0.5*2 = 1) and the first transform's offset is scaled by the
        // second's multiplier and added to its offset: 0.1*2+0 = 0.2 for red, 0*0.5+0.2 = 0.2 for
        // green.
        assertArrayEquals(floatArrayOf(1f, 0.5f, 1f, 0.75f, 0.2f, 0.2f, 0f, 0f), c, 1e-6f)
        // 0x77 is 119, and 119/255 ≈ 0.4666667 for each of R, G and B, with alpha 1 and zero
        // offsets.
        assertArrayEquals(floatArrayOf(0.4666667f, 0.4666667f, 0.4666667f, 1f, 0f, 0f, 0f, 0f), ColorUtil.tint(ColorUtil.createColorTransform(), 0x777777), 1e-6f)
        // Each RGB channel is scaled by 0x80/255: 0xff gives 0x80, 0x80 gives 0x40 and 0x40 gives
        // 0x20, while alpha stays 0xff.
        assertEquals(0xff804020.toInt(), ColorUtil.multiply(0xffff8040.toInt(), 0x80808080.toInt()))
    }

    @Test
    fun hslRoundTripAndLightness() {
        val hsl = HslColor()
        for (rgb in intArrayOf(0xff336699.toInt(), 0xffffffff.toInt(), 0xff000000.toInt(), 0xffcc2211.toInt())) {
            HslConverter.toHsl(rgb, hsl)
            assertEquals(rgb, HslConverter.toRgb(hsl))
        }
        HslConverter.toHsl(0xff808080.toInt(), hsl)
        // Full lightness turns the grey into white.
        hsl.setLightness(1f)
        assertEquals(0xffffffff.toInt(), HslConverter.toRgb(hsl))
    }
}
