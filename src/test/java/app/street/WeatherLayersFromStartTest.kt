/*
 * Opens the classic landscape from the start, then writes a precipitation value as JSON into the
 * selected location's current weather. It checks that the landscape's own weather context follows
 * the change: first rain, then no precipitation, which it reports as good.
 */
package app.street

import org.junit.Rule
import yo.dev.StandInServerRule
import android.os.Looper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.host.YoWindowApplication

/** The landscape's weather follows the window location's current weather: rain, then clear. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class WeatherLayersFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theVillageFollowsTheLocationsWeather() {
        val village = openFromStart(yo.lib.mp.model.landscape.NativeLandscapeIds.ID_LANDSCAPE_CLASSIC) as app.actor.SeasonalLandscape
        val current = village.context.model.location!!.weather.current
        // The stand-in's own weather lands first, so that it does not replace the weather set here.
        assertTrue(yo.dev.idleUntil { current.weather.have })
        // Only precipitation is written, on top of the weather that is already there.
        current.applyJson(Json.parseToJsonElement("""{"precipitation":"rain"}""").jsonObject)
        // Lets main-looper work run so the change reaches the landscape's weather context.
        idleFrames()
        assertEquals("rain", village.context.weather.getCurrent().precipitation)
        current.applyJson(Json.parseToJsonElement("""{"precipitation":"no"}""").jsonObject)
        idleFrames()
        assertEquals("no", village.context.weather.getCurrent().precipitation)
        assertTrue(village.context.weather.isGood())
    }

    /**
     * Sleeps 20 ms of real time, then runs 50 ms of main-looper time.
     */
    private fun idleFrames() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
    }
}
