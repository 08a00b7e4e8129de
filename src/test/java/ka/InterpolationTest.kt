/*
 * Checks that interpolate clamps to 0..1, with (4.5 - 2) / 5 = 0.5, and that smoothstep takes the
 * value first while smoothStep takes it last. Falling edges (0.55, 0.45) give 1 below and 0 above.
 */
package ka

import org.junit.Assert.assertEquals
import org.junit.Test

class InterpolationTest {
    @Test
    fun rangeFirstFormsTakeTheValueLast() {
        assertEquals(0f, Interpolation.interpolate(2f, 7f, 1f), 0f)
        assertEquals(0.5f, Interpolation.interpolate(2f, 7f, 4.5f), 0f)
        assertEquals(1f, Interpolation.interpolate(2f, 7f, 9f), 0f)
        assertEquals(Interpolation.smoothstep(0.3f, 0.2f, 0.6f), Interpolation.smoothStep(0.2f, 0.6f, 0.3f), 0f)
        assertEquals(1f, Interpolation.smoothstep(0.4f, 0.55f, 0.45f), 0f)
        assertEquals(0f, Interpolation.smoothstep(0.6f, 0.55f, 0.45f), 0f)
    }
}
