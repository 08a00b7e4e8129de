package app.forecast

import android.os.Looper
import app.send.SendRequest
import geometry.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.file.runToEnd

/** The weather server is the stand-in, reached through the JVM's proxy and trust settings. */
@RunWith(RobolectricTestRunner::class)
class WeatherDownloadTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Before
    fun setUp() {
        // Called before each test, ahead of any task or request.
        Platform.init()
    }

    /**
     * For example, "current" becomes the cache key "gn:1000001/current". The `!!` fails the test
     * if the task left no record.
     */
    private fun load(requestId: String) = WeatherLoadTask(TaskFactory.createRequest("gn:1000001", requestId).apply { manual = true })
        .runToEnd() to TaskFactory.cache.find("gn:1000001/$requestId")!!

    @Test
    fun currentWeatherAndForecastAreDownloadedIntoTheCache() {
        val (task, current) = load("current")
        assertTrue(task.isSuccess)
        assertTrue(current.weather.have)
        assertFalse(current.weather.temperature.isNaN())

        val (_, record) = load("forecast")
        val forecast = Forecast().apply { readJson(record.json) }
        // More than 8 intervals, so that a time a day ahead can fall inside one.
        assertTrue(forecast.intervals.size > 8)
        assertNotNull(forecast.findInterval(System.currentTimeMillis() + 24 * 3600_000L))
    }

    @Test
    fun aReportedWeatherIsSentAndShowsInTheNextCurrentWeather() {
        var sent: Boolean? = null
        SendRequest().apply { setOnResult { sent = it } }.send(mapOf("locationId" to "gn:1000001", "weather" to "snow"))
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds. Idling runs the result callback once it is posted to the
        // main thread, and the short sleep gives background work time to finish.
        while (sent == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A null here means the ten seconds ran out with no result.
        assertEquals(true, sent)
        // The report of "snow" must come back as the precipitation in a fresh current-weather
        // load.
        assertEquals("snow", load("current").second.weather.precipitation)
    }
}
