/*
 * Checks that Interpolator passes 0, 0.5 and 1 through unchanged, and that Easing.pulse with 60
 * and 0.5 gives 1 at 0 and 0.5 at 0.5.
 */
package anim

import o9.Easing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EasingTest {
    @Test
    fun easingsStayInBoundsAndHitTheirEnds() {
        val i = Interpolator()
        assertEquals(0f, i.getInterpolation(0f), 1e-6f)
        assertEquals(0.5f, i.getInterpolation(0.5f), 1e-6f)
        assertEquals(1f, i.getInterpolation(1f), 1e-6f)
        assertEquals(1f, Easing.pulse(0f, 60f, 0.5f), 1e-6f)
        assertEquals(0.5f, Easing.pulse(0.5f, 60f, 0.5f), 1e-6f)
        // Samples 101 points from 0 to 3.7 in steps of 0.037; none of them may leave 0.5..1.
        for (k in 0..100) assertTrue(Easing.pulse(k * 0.037f, 60f, 0.5f) in 0.5f..1f)
    }
}
