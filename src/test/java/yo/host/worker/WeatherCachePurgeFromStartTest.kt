/*
 * Puts a current-weather record into the weather cache and confirms it can be found. It then
 * enqueues the purge work and waits until the record is gone.
 */
package yo.host.worker

import app.forecast.TaskFactory
import app.json.upload.JsonHelper
import app.time.TimeUtils
import cache.WeatherRecord
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import weathercache.WeatherCachePurgeTask
import yo.dev.idleUntil
import yo.host.YoWindowApplication

/** The periodic "weather_cache" work loads the host and purges the weather older than its age limit. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WeatherCachePurgeFromStartTest {
    @Test
    fun theWorkPurgesOldWeather() {
        val record = WeatherRecord("2643743", "current", "")
        record.readJson(JsonHelper.parseJsonObject("""{"expireAgeSec":600,"temperature":{"value":7}}"""))
        // The timestamp is one millisecond past MAX_AGE_MS, so the record is just over the limit.
        // That keeps the result independent of how the task treats an age exactly at the limit.
        record.timestamp = TimeUtils.nowGmt() - WeatherCachePurgeTask.MAX_AGE_MS - 1
        TaskFactory.cache.put(record)
        // Confirms the put took effect, so the null lookup at the end can only be caused by the
        // purge.
        assertNotNull(TaskFactory.cache.find(record.cacheKey))
        WeatherCachePurgeWorker.enqueue(RuntimeEnvironment.getApplication())
        assertTrue(idleUntil { TaskFactory.cache.find(record.cacheKey) == null })
    }
}
