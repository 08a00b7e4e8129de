/*
 * Starts MainActivity in a landscape tablet configuration and inspects the tablet HUD's display
 * tree. After current weather and forecast have loaded, it checks that the top bar, the timeline,
 * the landscape button's parent and the forecast panel stack without overlap inside the viewport.
 * It then compares the forecast panel's first visible text with the formatted temperature. Next it
 * repeats a search pick and a return home, checking the top panel's indicator after each. The find
 * and texts helpers walk the tree depth first, in child order.
 */
package app.hud

import org.junit.Rule
import yo.dev.StandInServerRule
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.host.YoWindowApplication

/** The tablet HUD as the window mounts it on a landscape tablet, with the stand-in serving the weather. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
class TabletHudFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theTabletHudStandsTopToBottomAndShowsTheLocationsTemperature() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        val weather = win.gameView.location().weather
        val end = System.currentTimeMillis() + 15000
        // A manual wait capped at 15 s of wall-clock time. The sleep gives background loads real
        // time, while idleFor moves the main looper's clock on by 50 ms.
        while ((!weather.current.weather.have || !weather.forecast.forecast.hasData) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
        // A last 100 ms of looper time lets the HUD lay out with the loaded data.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))

        val hud = win.glView.hud as TabletScreenController
        val height = hud.requireStage().viewportHeight
        val parts = listOf(hud.getTopBarController().getBar(), hud.getTimelineController().getBar(),
            hud.getLandscapeButton().parent!!, hud.getForecastController().getPanel())
        // zipWithNext pairs each part with the one listed after it. For these four parts that
        // gives three checks that a part's bottom edge does not pass the next part's top.
        for ((above, below) in parts.zipWithNext()) {
            assertTrue("$above over $below", above.y + above.height <= below.y)
        }
        // Every part must also start at or below 0 and end at or above the viewport's bottom edge.
        assertTrue(parts.all { it.y >= 0 && it.y + it.height <= height })
        val texts = texts(hud.getForecastController().getPanel())
        // texts lists visible text fields in tree order, so index 0 is the first text field found
        // in the panel.
        assertEquals(units.UnitSystems.get().formatTemperature(weather.current.weather.temperature), texts[0])

        // A search pick, then back to home: the inspector's indicator shows the shown place's weather after each switch.
        val indicator = hud.getTopPanel().getIndicator()
        // In the second pass searchAndPick gets no queries. Each pass then waits until the loaded
        // weather's location id matches the effective id of the place now shown.
        for (queries in listOf(listOf("innsb"), emptyList())) {
            yo.dev.searchAndPick(activity, queries) { _, _, _ -> }
            val id = win.gameView.location().getEffectiveId()
            assertTrue(yo.dev.idleUntil { weather.current.weather.have && weather.currentWeather?.locationId == id })
            // The indicator must hold just the rounded temperature with a degree sign; for
            // example, Math.round turns 12.5 into 13.
            assertEquals(listOf("${Math.round(weather.current.weather.temperature)}°"), texts(indicator))
        }

        // In a debug build the debug screen's panel switch shows the HUD's debug panel here too.
        geometry.DebugFlags.isDebug = true
        // Both flags are set before the wait, because the panel is expected only when both are on.
        yo.lib.mp.model.options.DebugOptions.isPanelVisible = true
        assertTrue(yo.dev.idleUntil { find(hud, "Debug Panel")?.isVisible == true })
    }

    /**
     * Depth-first search by name. It returns the first match in child order, or null if there is
     * none.
     */
    private fun find(o: DisplayObject, name: String): DisplayObject? =
        if (o.name == name) o else (o as? Container)?.children?.firstNotNullOfOrNull { find(it, name) }

    /**
     * Collects this object's text if it is a TextField, then the texts of its visible children,
     * recursively. The visibility of the starting object itself is not checked.
     */
    private fun texts(o: DisplayObject): List<String> =
        (if (o is text.TextField) listOf(o.text) else emptyList()) +
            (if (o is Container) o.children.filter { it.isVisible }.flatMap { texts(it) } else emptyList())
}
