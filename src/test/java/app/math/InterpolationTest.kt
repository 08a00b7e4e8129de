/*
 * Pins exact results of Interpolation's lerp, normalize, interpolate and smoothStep, including
 * values outside the range and ranges given in falling order.
 */
package app.math

import org.junit.Assert.assertEquals
import org.junit.Test

class InterpolationTest {
    @Test
    fun endsAndMiddle() {
        assertEquals(15f, Interpolation.lerp(10f, 20f, 0.5f), 0f)
        // Halfway between -2500 and 2500 is -2500 + 0.5 × 5000 = 0, here with the extra argument
        // 0.
        assertEquals(0f, Interpolation.interpolate(-2500f, 2500f, 0.5f, 0), 0f)
        // normalize is not clamped, interpolate with the value first is
        assertEquals(2f, Interpolation.normalize(3f, 1f, 2f), 0f)
        // The unclamped ratio (3 − 1) / (2 − 1) = 2 is held to 1 by interpolate.
        assertEquals(1f, Interpolation.interpolate(3f, 1f, 2f), 0f)
        // Inside the range nothing is clamped: (0.75 − 0.5) / (1 − 0.5) = 0.5.
        assertEquals(0.5f, Interpolation.interpolate(0.75f, 0.5f, 1f), 0f)
        // A falling range works too: (0.05 − 0.2) / (0 − 0.2) = 0.75.
        assertEquals(0.75f, Interpolation.normalize(0.05f, 0.2f, 0f), 1e-6f)
    }

    @Test
    fun smoothStepIsFlatOutsideTheEdgesAndFollowsTheirOrder() {
        assertEquals(0f, Interpolation.smoothStep(-1f, 0f, 0.2f), 0f)
        // The midpoint between the edges maps to 0.5.
        assertEquals(0.5f, Interpolation.smoothStep(0.1f, 0f, 0.2f), 1e-6f)
        assertEquals(1f, Interpolation.smoothStep(5f, 0f, 0.2f), 0f)
        // falling edges: 1 before, 0 after
        assertEquals(1f, Interpolation.smoothStep(0.5f, 1f, 0.9f), 0f)
        assertEquals(0f, Interpolation.smoothStep(1f, 1f, 0.9f), 0f)
    }
}
