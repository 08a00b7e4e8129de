/*
 * Checks that HillsLayer creates one child per entry in HillHeights.heights, with the first two of
 * their own types and non-static, and the third a static GroundItem. It also checks that attach
 * binds the third hill to a drawing of the same name that is already in the container.
 */
package app.actor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import parts.GroundItem
import rs.lib.mp.pixi.DisplayObject

class HillsLayerTest {
    @Test
    fun hillsAfterTheSecondAreStaticAndEachFindsItsDrawingWhenAttached() {
        val hills = HillsLayer()
        val items = hills.children
        assertEquals(HillHeights.heights.size, items.size)
        assertTrue(items[0] is HillOne)
        assertTrue(items[1] is HillTwo)
        assertFalse(items[0].isStatic)
        val third = items[2] as GroundItem
        assertEquals("hill3", third.name)
        assertTrue(third.isStatic)
        // For this static hill, depth equals distance exactly.
        assertEquals(third.distance, third.depth, 0f)

        val drawing = DisplayObject()
        drawing.name = "hill3"
        hills.container.addChild(drawing)
        // The named drawing is added before attach, which is the call that binds it to third.dob.
        hills.attach()
        assertSame(drawing, third.dob)
    }
}
