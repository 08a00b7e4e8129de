/*
 * Checks that a station sound controller built on a landscape context picks birds or crickets from
 * the context's sun elevation and season. It also checks that a weather set on the context's model
 * reaches the context's wind speed, weather level and change event. Both tests drive the context
 * through its moment controller and model and then read the outcome back. The sound test reaches
 * the controller's private sound context by reflection.
 */
package yo.lib.sound.station

import app.forecast.WeatherModel
import app.wind.WindModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.AppContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.sound.BirdMultiSoundController
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class StationSoundControllerTest {
    /**
     * Parses an ISO-8601 instant, whose trailing Z means UTC, to epoch milliseconds.
     */
    private fun ms(text: String) = Instant.parse(text).toEpochMilli()

    @Test
    fun theContextsSunAndSeasonChooseBirdsByDayAndCricketsOnSummerNights() {
        val context = AppContext(Renderer())
        context.momentController.setInstantLocalTimeMs(ms("2024-06-21T12:00:00Z"))
        context.model.setLocation(51.48f, 0f)
        // At noon UTC on longitude 0 the sun stands near its meridian, so with its greatest
        // northern declination of about 23.44° the elevation is about 90 − 51.48 + 23.44 ≈ 62°.
        assertEquals(62.0, context.model.momentModel.astro().sun.elevation, 0.5)
        assertEquals("summer", context.model.season.id)

        val station = StationSoundController(context, WindModel())
        station.start()
        // The sound context sits in a private field, so reflection reads it to reach the pool the
        // controller plays through.
        val pool = (StationSoundController::class.java.getDeclaredField("soundContext")
            .apply { isAccessible = true }.get(station) as SoundContext).pool
        // A sound counts as sounding only while it is both started and active.
        fun sounding(path: String) = pool.getOrCreateSound(path).let { it.isStarted && it.isActive }
        assertTrue(sounding(BirdMultiSoundController.PATH))
        assertFalse(sounding(CricketSoundController.PATH))

        // At midnight UTC the same place has the sun at about 51.48 + 23.44 − 90 ≈ −15°, well
        // below the −6° bound checked next.
        context.momentController.setInstantLocalTimeMs(ms("2024-06-21T00:00:00Z"))
        assertTrue(context.model.momentModel.astro().sun.elevation < -6.0)
        assertFalse(sounding(BirdMultiSoundController.PATH))
        assertTrue(sounding(CricketSoundController.PATH))

        // South of the equator June is winter: no crickets at night.
        context.model.setLocation(-33.9f, 18.4f)
        // Only the location changes here; the midnight moment stays set, so the season alone must
        // stop the crickets.
        assertEquals("winter", context.model.season.id)
        assertFalse(sounding(CricketSoundController.PATH))
    }

    @Test
    fun theLocationsWeatherGivesTheWindItsLevelAndRainAndIsPublishedAsAWeatherChange() {
        val context = AppContext(Renderer())
        var delta: LandscapeContextDelta? = null
        // The listener keeps the last delta, so the !! below fails if setting the weather raised
        // no change event.
        context.onChange.add { e: DeltaEvent -> delta = e.delta as LandscapeContextDelta }
        assertTrue(context.weather.isGood())
        context.model.setWeather(WeatherModel().apply { windSpeed = 10f; precipitation = "rain" })
        assertFalse(context.weather.isGood())
        assertEquals(10f, context.windSpeed, 0f)
        assertEquals(8.0 / 15, context.model.weather.getCurrent().level.value, 1e-9)
        assertTrue(delta!!.weather)
    }
}
