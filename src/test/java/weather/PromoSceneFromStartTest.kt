/*
 * Starts MainActivity with the scene flag on and watches the location moment until the clock is 13
 * hours past the day's start. Meanwhile it samples the landscape's temperature and wind each time
 * the clock has moved. The flag is global, so tearDown turns it off for later tests.
 */
package weather

import geometry.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.dev.idleUntil
import yo.host.YoWindowApplication

/**
 * With the scene flag on, the window plays the village's sped-up summer morning: its clock runs on to midday and stops,
 * and the landscape shows the scene's weather (currentVillagePromo.js: 18°, wind 2 m/s) all the while, with its forecast.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class PromoSceneFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @After
    fun tearDown() {
        DebugFlags.sceneEnabled = false
    }

    @Test
    fun theSummerMorningRunsToMidday() {
        DebugFlags.sceneEnabled = true
        val win = Robolectric.buildActivity(MainActivity::class.java).setup().get().mainFragment()!!.windowController
        val moment = win.getModel().getLocationModel().moment
        // The scene is running once the moment is no longer live, and its time at that point is
        // the baseline.
        assertTrue(idleUntil(30000) { !moment.isLive() })
        val first = moment.getTimeMs()
        val context = win.landscapeHolder.model
        val samples = mutableSetOf<Pair<Int, Float>>()
        assertTrue(idleUntil(40000) {
            // Samples are taken only after the clock has passed the baseline. The set keeps one
            // copy of each pair, so any change of temperature or wind would add a second pair.
            if (moment.getTimeMs() > first) samples.add(context.getForecast().temperature.getValue() to context.weather.getCurrent().windSpeed)
            // hours is the time since the day's start in hours; for example, 48 600 000 ms / 3 600
            // 000 = 13.5, which stops the wait.
            hours(moment) >= 13f
        })
        assertEquals(setOf(18 to 2f), samples)
        assertEquals(listOf(16f, 24f), win.getModel().getLocationController().weather.forecast.forecast.intervals.map { it.weather.temperature })
        val end = moment.getTimeMs()
        assertTrue(end > first)
        // Half a second more of idling with a condition that never holds; the clock must not move
        // during it.
        idleUntil(500) { false }
        assertTrue(end == moment.getTimeMs())
    }

    private fun hours(moment: time.Moment) = (moment.getTimeMs() - moment.getDayStartMs()).toFloat() / 3600000f
}
