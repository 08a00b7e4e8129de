/*
 * Builds a StationLandscape directly on an AppContext that has its own Renderer, with no activity,
 * and moves time on by ticking the renderer's ticker. The first test checks that the street, the
 * house line and the trains are attached, that pedestrians walk on the street's first line, and
 * that a shot clears them. The second test loads the options and enables the egg hunt, then checks
 * that tapping one of the two hidden eggs marks it found, hides it and saves the options.
 */
package app.street

import android.os.Looper
import components.AppComponents
import egg.EggSprite
import man.Pedestrian
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import parts.LandscapeGroup
import traffic.Cars
import yo.core.options.OptionsManager
import yo.lib.mp.model.options.EggHuntOptions
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.AppContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

@RunWith(RobolectricTestRunner::class)
class StationLandscapeTest {
    /**
     * Idles the main looper in 5 ms steps until done holds or 10 seconds pass; check then fails
     * the test if done still does not hold.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(done())
    }

    /**
     * Attaches the landscape with the station's info, sizes its view to 1920 by 1080 and then
     * starts it; the tests read its parts right after this returns.
     */
    private fun open(context: AppContext): StationLandscape {
        val station = StationLandscape()
        station.attach(context, LandscapeInfo(NativeLandscapeIds.ID_LANDSCAPE_STATION))
        station.setViewSize(1920, 1080)
        station.start()
        return station
    }

    @Test
    fun theStationOpensWithItsStreetWhosePedestriansWalkWithTheClock() {
        val renderer = Renderer()
        val station = open(AppContext(renderer))
        val street = station.welriVex
        assertTrue(street.isAttached)
        // No vehicle art is loaded here: the traffic stays off the street.
        (station.view.parts.children.single() as LandscapeGroup).children.filterIsInstance<Cars>().single().maxCount = 0
        assertSame(street, station.houseLine.parent)
        assertTrue(station.trainsPart.isAttached)

        // Ten ticks of 1000 each move the clock on, giving the street time to put pedestrians on
        // it.
        repeat(10) { renderer.ticker.tick(1000) }
        val walking = street.getStreetManager()!!.pedestrians
        assertTrue(walking.isNotEmpty())
        // Every pedestrian must be a child of the street's container and stand at the y of its
        // first street line.
        assertTrue(walking.all { it.parent === street.container && it.y == street.streets[0].y })

        // A shot starts the street again from an empty state.
        var shot = false
        // The callback has run by the time takeShot returns, because shot is checked with no
        // idling in between.
        station.takeShot("s1") { shot = true }
        assertTrue(shot)
        assertTrue(street.container.children.none { it is Pedestrian })
    }

    @Test
    fun withTheEggHuntOnTheStationHidesTwoEggsThatATapFinds() {
        OptionsManager.create().addChild(EggHuntOptions) // a found egg is saved in the options
        val options = AppComponents.options()
        // The loader may be null; when it exists it is run to completion, so the options are
        // loaded before the egg hunt reads them.
        options.loader?.let { loader ->
            loader.start()
            idleUntil { loader.isFinished }
        }
        var save: Task? = null
        // Keeps the save task that starts when a found egg is written to the options.
        options.onSaveStarted.add { e: TaskEvent -> save = e.target as Task }
        val context = AppContext(Renderer())
        context.eggHunt.setEnabled(true)
        val station = open(context)
        val eggs = station.welriVex.children.filterIsInstance<EggHuntLandscape>().single()
            .container.children.filterIsInstance<EggSprite>()
        // The station hides eggs 13 and 14, and the first of them sits at pseudoZ 338.
        assertEquals(listOf(13, 14), eggs.map { it.egg.id })
        assertEquals(338f, eggs[0].pseudoZ, 0f)

        // A MotionEvent dispatched to the first egg's onMotion finds it; the test waits for the
        // save task to finish before it checks the results.
        eggs[0].onMotion.dispatch(MotionEvent(1, 0f, 0f))
        idleUntil { save?.isFinished == true }
        assertTrue(context.eggHunt.getEgg(13).isFound)
        assertFalse(eggs[0].isVisible)
        assertFalse(context.eggHunt.getEgg(14).isFound)
    }
}
