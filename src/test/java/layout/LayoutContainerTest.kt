/*
 * Checks that LayoutContainer with a horizontal or vertical layout skips hidden children and
 * places the rest gap apart. Alignment follows a keypad digit: 2 is bottom and 5 is centre.
 * Without a set size the container sizes itself, and showing a child makes it lay out again.
 */
package layout

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.ui.LayoutContainer
import widget.UiContainer

@RunWith(RobolectricTestRunner::class)
class LayoutContainerTest {
    private fun box(w: Float, h: Float) = UiContainer().apply { setSize(w, h) }

    @Test
    fun rowPlacesVisibleChildrenGapApartAndAlignsThemByTheKeypadCode() {
        val row = LayoutContainer(HorizontalLayout().apply { setGap(10f); setPadding(4f); setAlign(2) })
        val a = box(20f, 10f)
        // Hidden, this child takes no room until it is shown.
        val hidden = box(50f, 50f).apply { isVisible = false }
        val b = box(30f, 30f)
        row.addChild(a)
        row.addChild(hidden)
        row.addChild(b)
        row.validate()

        // 4 + 20 + 10 + 30 + 4 wide, 4 + 30 + 4 high; align 2 puts the short child at the bottom
        assertEquals(68f, row.width, 0f)
        assertEquals(38f, row.height, 0f)
        assertEquals(4f, a.x, 0f)
        // Align 2 puts `a` at 4 + (30 - 10) = 24, on the bottom of the 30-high row.
        assertEquals(24f, a.y, 0f)
        assertEquals(34f, b.x, 0f)
        assertEquals(4f, b.y, 0f)

        // showing a child makes the row lay out again around it
        hidden.isVisible = true
        row.validate()
        // Shown, `hidden` follows `a` at 4 + 20 + 10 = 34, `b` moves to 34 + 50 + 10 = 94, and the
        // height becomes 4 + 50 + 4 = 58.
        assertEquals(34f, hidden.x, 0f)
        assertEquals(94f, b.x, 0f)
        assertEquals(58f, row.height, 0f)
    }

    @Test
    fun columnOfAGivenWidthCentresItsChildrenForAlignFive() {
        val column = LayoutContainer(VerticalLayout().apply { setGap(5f); setAlign(5) })
        column.setWidth(100f)
        column.setHeight(100f)
        val a = box(20f, 10f)
        val b = box(40f, 20f)
        column.addChild(a)
        column.addChild(b)
        column.validate()

        // the 35 high column sits in the middle of 100: from 32.5
        assertEquals(40f, a.x, 0f)
        assertEquals(32.5f, a.y, 0f)
        assertEquals(30f, b.x, 0f)
        assertEquals(47.5f, b.y, 0f)
        assertEquals(100f, column.width, 0f)
    }
}
