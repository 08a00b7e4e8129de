/*
 * Puts two current-weather records into the shared cache. One is 1 ms past the purge age and the
 * other is a minute inside it. It then runs WeatherCachePurgeTask against a fixed fake clock and
 * checks that only the older record is gone, through both TaskFactory.cache and a new
 * WeatherCache. tearDown sets the fake clock back to 0.
 */
package weathercache

import android.os.Looper
import app.forecast.TaskFactory
import app.json.upload.JsonHelper
import app.time.TimeUtils
import cache.WeatherCache
import cache.WeatherRecord
import geometry.Platform
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherCachePurgeTaskTest {
    @After
    fun tearDown() = TimeUtils.setFakeNow(0L)

    private fun put(locationId: String, timestamp: Long) {
        val record = WeatherRecord(locationId, "current", "")
        record.readJson(JsonHelper.parseJsonObject("""{"expireAgeSec":600,"temperature":{"value":7}}"""))
        record.timestamp = timestamp
        TaskFactory.cache.put(record)
    }

    @Test
    fun weatherOlderThanAWeekIsDroppedAndNewerWeatherStays() {
        Platform.init()
        val now = TimeUtils.parseTime("2026-12-14T10:00:00")
        TimeUtils.setFakeNow(now)
        // MAX_AGE_MS + 1 ms old: just beyond the limit, so it must be dropped.
        put("2643743", now - WeatherCachePurgeTask.MAX_AGE_MS - 1)
        // 60 000 ms younger than the limit, so it must stay.
        put("5128581", now - WeatherCachePurgeTask.MAX_AGE_MS + 60_000)

        val task = WeatherCachePurgeTask()
        task.start()
        // The task finishes only while the main looper is idled; up to 3000 rounds 10 ms apart
        // give it about 30 s.
        for (i in 0 until 3000) {
            if (task.isFinished) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(task.isFinished)

        assertNull(TaskFactory.cache.find("2643743/current"))
        // Checked through a fresh WeatherCache instance as well as through the shared one.
        assertNull(WeatherCache().find("2643743/current"))
        assertNotNull(WeatherCache().find("5128581/current"))
    }
}
