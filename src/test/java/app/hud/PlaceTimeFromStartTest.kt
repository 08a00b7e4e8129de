package app.hud

import app.geometry.AstroCalc
import app.geometry.CopyrightBar
import app.time.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.activity.MainActivity
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.searchAndPick
import yo.host.YoWindowApplication

/** A picked place is shown at its own time (the time bar, the landscape's clock) and under its own sun, and the next pick follows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class PlaceTimeFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun thePickedPlaceShowsItsLocalTimeAndItsSun() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        assertTrue(idleUntil { win.gameView.location().weather.current.weather.have })
        val hud = win.glView.hud as PhoneScreenController
        val context = hud.landscapeNest.context
        // Sydney (10:00, south) and then Los Angeles (-8:00, north), from the stand-in's places.
        for ((query, zone, place) in listOf(Triple("sydn", 10f, CopyrightBar(-33.868f, 151.209f)), Triple("los a", -8f, CopyrightBar(34.052f, -118.244f)))) {
            searchAndPick(activity, listOf(query)) { _, _, _ -> }
            val moment = context.momentController.moment
            // The bar's label shows the place's clock as it stood at the switch, a few seconds back at most.
            assertTrue(idleUntil { (0..60).any { texts(hud.getTimeBar()) == listOf(TimeUtils.formatClock(TimeUtils.utcToLocal(moment.getTimeMs() - it * 1000L, zone))) } })
            val sun = AstroCalc().apply { setTime(moment.getTimeMs()) }.computePosition(place).elevation
            assertEquals(sun, context.model.momentModel.astro().sun.elevation, 0.1)
            assertEquals(sun < -6.0, context.daylight.isNight())
        }
        // Moved off the present, the landscape's clock still reads the place's local time.
        val moment = context.momentController.moment
        moment.freeze()
        assertEquals(TimeUtils.utcToLocal(moment.getTimeMs(), -8f), context.clock.getTime())
    }

    private fun texts(o: DisplayObject): List<String> =
        (if (o is text.TextField) listOf(o.text) else emptyList()) +
            (if (o is Container) o.children.filter { it.isVisible }.flatMap { texts(it) } else emptyList())
}
