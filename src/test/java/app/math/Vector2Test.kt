/*
 * Checks three things about Vector2. Its arithmetic returns new vectors and leaves both operands
 * as they were. Writes through Segment's setters move the vector, while replaceWith copies the
 * coordinates and shares nothing. Random vectors stay within the radius they are given.
 */
package app.math

import app.vector.Segment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: on a plain JVM, Kotlin's default Random probes android.os.Build, whose failed
// init then breaks the Robolectric tests that run later in the same JVM.
@RunWith(RobolectricTestRunner::class)
class Vector2Test {
    @Test
    fun arithmeticReturnsNewVectorsAndLeavesOperandsAlone() {
        val a = Vector2(3f, 4f)
        val b = Vector2(1f, 2f)
        assertArrayEquals(floatArrayOf(4f, 6f), (a + b).data, 0f)
        assertArrayEquals(floatArrayOf(2f, 2f), a.sub(b).data, 0f)
        assertArrayEquals(floatArrayOf(1.5f, 2f), (a * 0.5f).data, 0f)
        assertArrayEquals(floatArrayOf(3f, 8f), a.mul(b).data, 0f)
        assertArrayEquals(floatArrayOf(-3f, -4f), (-a).data, 0f)
        // (3, 4) has length 5, so its unit vector is (3/5, 4/5) = (0.6, 0.8); rotate takes
        // degrees, and 90 turns (3, 4) into (-4, 3).
        assertArrayEquals(floatArrayOf(0.6f, 0.8f), a.normalize().data, 1e-6f)
        assertArrayEquals(floatArrayOf(-4f, 3f), a.rotate(90f).data, 1e-5f)
        // After every operation above, a must still hold (3, 4).
        assertArrayEquals(floatArrayOf(3f, 4f), a.data, 0f)
        // Normalizing a zero vector gives (0, 0), not NaN.
        assertArrayEquals(floatArrayOf(0f, 0f), Vector2(0f).normalize().data, 0f)
    }

    @Test
    fun writesThroughAnyAccessorMoveTheVector() {
        val s = Segment(0f, 0f, 1f, 1f)
        s.setEnd(3f, 4f)
        // With one end at (0, 0) and the other at (3, 4), the length is 5.
        assertEquals(5f, s.length(), 0f)
        assertArrayEquals(floatArrayOf(3f, 4f), s.end.coords(), 0f)
        val v = Vector2()
        // replaceWith copies the values: writing 7 through v.values changes v.x, but s.end.x stays
        // 3.
        v.replaceWith(s.end)
        v.values[0] = 7f
        assertEquals(7f, v.x, 0f)
        assertEquals(3f, s.end.x, 0f)
    }

    @Test
    fun randomStaysWithinRadius() {
        repeat(200) { assert(Vector2.random(10f).length() <= 10f) }
    }
}
