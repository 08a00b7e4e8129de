/*
 * Checks the PathUtils helpers: left and right swapped in a name, 2 padded to 02, a number printed
 * plainly, and a tab after each line break of a dump.
 */
package util

import org.junit.Assert.assertEquals
import org.junit.Test

class PathUtilsTest {
    @Test
    fun namesOfSidesNumbersAndNestedDumps() {
        assertEquals("hand_carry_right_to_left", PathUtils.swapSides("hand_carry_left_to_right"))
        assertEquals("bike_bell-02", "bike_bell-" + PathUtils.formatNumber(2))
        assertEquals("12", PathUtils.format(12))
        assertEquals("\n\tchild=a\n\tb", PathUtils.format("\nchild=a\nb"))
    }
}
