/*
 * Opens the village landscape from app start and checks its id, a "season" layer and a grandpa
 * among its characters. Along the way it prints the display tree, plus the walkers' world
 * positions before and after a 5000 idle, for reading in the log. Those positions are not
 * asserted.
 */
package app.actor

import org.junit.Rule
import yo.dev.StandInServerRule
import actor2.SpineLandscapeActor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import server.standin.StandInServer
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.NativeLandscapeIds

/** The village landscape as the window opens it from the start: its characters, actions and sounds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class VillageLifeFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theVillageOpensWithItsSeasonLayersAndItsCharactersOnTheLifeLayer() {
        val win = startWindow()
        val village = village(win)
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_CLASSIC, village.info!!.id)
        print(village, 0)
        // Drops actors whose name ends in "_spn"; a null name counts as empty and is kept.
        val walkers = village.life.container.children.filterIsInstance<SpineLandscapeActor>().filter { !it.name.orEmpty().endsWith("_spn") }
        val before = walkers.map { it.worldX to it.worldZ }
        println("Before: " + walkers.map { it.name }.zip(before))
        // The condition is never true, so idleUntil simply waits out its whole limit.
        idleUntil(5000) { false }
        val after = walkers.map { it.worldX to it.worldZ }
        println("After: " + walkers.map { it.name }.zip(after))
        assertTrue(village.view.layers.children.any { it.name == "season" })
        assertTrue(characters(village).containsKey("grandpa"))
    }

    private fun print(o: DisplayObject, depth: Int) {
        // Prints depths 0 to 14 only, which keeps the output bounded for a deep tree.
        if (depth > 14) return
        // One line per object: its class, its quoted name if it has one, its position and its
        // visibility, indented two spaces per level.
        println("  ".repeat(depth) + o.javaClass.simpleName + (o.name?.let { " \"$it\"" } ?: "") + " @${o.x},${o.y} v=${o.isVisible}")
        if (o is Container) for (c in o.children) print(c, depth + 1)
    }
}
