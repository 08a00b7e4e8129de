/*
 * Builds a minimal street by hand: a Landscape, its LandscapeView with a tree of named Containers,
 * and a LandscapeComponent that holds house parts. Each house finds its symbol by name in that
 * tree. An active house shows the symbol, lights the windows named w1 to w3 and puts its door on
 * the last one. An inactive house hides its symbol. A house whose symbol is absent has no sprite
 * and no parent.
 */
package app.street

import app.landscape.download.Landscape
import app.landscape.download.LandscapeComponent
import app.landscape.download.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import parts.SpritePart
import rs.lib.mp.pixi.Container

class StreetHousesTest {
    /**
     * Makes a Container with the given name and children, used to build symbol trees.
     */
    private fun node(name: String, vararg children: Container) = Container().apply {
        this.name = name
        children.forEach { addChild(it) }
    }

    /**
     * Wires a Landscape to its view with the content at 100 by 100, then attaches the landscape to
     * a new component and adds the houses as parts; the caller still has to call attach on the
     * result.
     */
    private fun street(content: Container, vararg houses: LandscapeComponent): LandscapeComponent {
        val landscape = Landscape()
        val view = LandscapeView(landscape)
        landscape.setLandscapeView(view)
        view.setContent(content, 100f, 100f)
        return LandscapeComponent().apply {
            attachLandscape(landscape)
            houses.forEach { addPart(it) }
        }
    }

    @Test
    fun anActiveHouseShowsItsSymbolWithItsWindowsAndTheDoorOnItsLitWindow() {
        val symbol = node("house4", node("w1"), node("w2"), node("w3"), node("smoke"))
        val house = House4Landscape("house4", 170f)
        val street = street(node("content", symbol), house)
        // setActive comes before the street's attach.
        house.setActive(true)
        street.attach()

        assertSame(symbol, house.sprite)
        assertTrue(symbol.isVisible)
        val windows = house.requireParent().windowFactory.windows
        // Only the children named w1 to w3 become windows; smoke does not.
        assertEquals(listOf("w1", "w2", "w3"), windows.map { it.name })
        assertTrue(windows.all { it.isLit && it.sprite != null })
        assertSame(windows[2], house.door.window)
        assertEquals(listOf(house.door), windows[2].doors)
        assertEquals(1, house.door.settings.count)
        // the chimney's smoke sits at (30, 5) of the house
        val smoke = house.children.single() as SpritePart
        assertEquals(30f, smoke.sprite!!.x)
        assertEquals(5f, smoke.sprite!!.y)
    }

    @Test
    fun anInactiveHouseIsHiddenAndAHouseWithoutSymbolHasNoWindows() {
        val symbol = node("house6", node("w1"), node("w2"))
        val hidden = House6Landscape("house6", 170f)
        val missing = House7Landscape("house7", 170f)
        street(node("content", symbol), hidden, missing).attach()

        assertFalse(symbol.isVisible)
        assertEquals(2, hidden.requireParent().windowFactory.windows.size)
        assertNull(missing.sprite)
        // requireParent throws for a house that found no symbol.
        assertTrue(runCatching { missing.requireParent() }.isFailure)
    }
}
