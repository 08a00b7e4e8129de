/*
 * Starts the main screen on a tablet layout and walks through four shown places: the starting
 * home, Berlin, Cairo, and home again. At each place it waits until the current weather belongs to
 * that place. It then checks that the precipitation-chance widget is visible and that its last
 * text is that weather's chance as a percent. The same widget and the same weather model are
 * reused across every switch.
 */
package app.hud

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

/** The tablet HUD's precipitation chance shows the shown place's own chance at the start and right after each switch. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class PrecipitationChanceFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theChanceIsTheShownPlacesAfterEachSwitch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        val weather = win.gameView.location().weather
        // Looked up once before the loop, so each switch is checked on the same widget.
        val chance = (win.glView.hud as TabletScreenController).getPrecipitationChance().getContainer()
        // The start (home), Berlin, Cairo, then back home from the saved list.
        for (queries in listOf(null, listOf("berl"), listOf("cair"), emptyList())) {
            if (queries != null) searchAndPick(activity, queries) { _, _, _ -> }
            val id = win.gameView.location().getEffectiveId()
            // Matching the locationId ensures the weather read below belongs to the newly shown
            // place and not the one before it.
            assertTrue(idleUntil { weather.current.weather.have && weather.currentWeather?.locationId == id })
            // The chance is held as a fraction and scaled by 100 before it is formatted.
            val percent = numbers.DimensionConverter.format(weather.current.weather.precipitationChance * 100) + "%"
            // Visibility and the last visible text are joined into one string, so a failure
            // reports both at once, under the place's id.
            assertEquals("$id", "shown $percent", "${if (chance.isVisible) "shown" else "hidden"} ${texts(chance).last()}")
        }
    }

    private fun texts(o: DisplayObject): List<String> =
        (if (o is text.TextField) listOf(o.text) else emptyList()) +
            (if (o is Container) o.children.filter { it.isVisible }.flatMap { texts(it) } else emptyList())
}
