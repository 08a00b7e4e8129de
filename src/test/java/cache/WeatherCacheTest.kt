/*
 * Tests the weather cache with a fake clock. A current-weather record put into one cache fires a
 * change event with its resolved id. A second, separate cache then reads the same record back with
 * its temperature. Its freshness ends exactly at its expiry age, and a stored error record keeps
 * its error id and is never fresh. The teardown resets the fake clock so later tests are
 * unaffected.
 */
package cache

import android.os.Looper
import app.json.upload.JsonHelper
import app.time.TimeUtils
import geometry.Platform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.RsError

@RunWith(RobolectricTestRunner::class)
class WeatherCacheTest {
    @After
    fun tearDown() = TimeUtils.setFakeNow(0L)

    @Test
    fun aRecordServesUntilItExpiresAndOutlivesTheProcess() {
        Platform.init()
        val now = TimeUtils.parseTime("2026-12-14T10:00:00")
        // Every age check below is measured against this fake time.
        TimeUtils.setFakeNow(now)
        val record = WeatherRecord("5128581", "current", "")
        // expireAgeSec 600 means the record stays fresh for 600 s from its timestamp.
        record.readJson(JsonHelper.parseJsonObject("""{"expireAgeSec":600,"temperature":{"value":7}}"""))
        record.timestamp = now
        val cache = WeatherCache()
        val changes = ArrayList<WeatherCache.WeatherCacheChangeEvent>()
        cache.changeSignal.add { e: WeatherCache.WeatherCacheChangeEvent -> changes.add(e) }
        cache.put(record)
        // The change event is delivered through the main looper, so the looper is run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("5128581", changes.single().resolvedId)

        // another cache (a new process) reads it back from the database
        val stored = WeatherCache().find("5128581/current")!!
        // The temperature survives the round trip through storage.
        assertEquals(7f, stored.weather.temperature)
        TimeUtils.setFakeNow(now + 599_000)
        // At 599 s of age the record is still fresh.
        assertTrue(stored.isUpdated)
        TimeUtils.setFakeNow(now + 600_000)
        // At exactly 600 s it is no longer fresh, so the age must stay below the expiry age.
        assertFalse(stored.isUpdated)
        // The key pairs id and kind, so a forecast under the same id is a separate entry that was
        // never stored.
        assertNull(cache.find("5128581/forecast"))

        // an error record is never fresh, and its error is kept
        val failed = record.clone() as WeatherRecord
        failed.error = RsError("noConnection", "No connection")
        // The error record has a current timestamp, so only its error keeps it from being fresh.
        failed.timestamp = TimeUtils.now()
        cache.put(failed)
        // Read through a new cache, so the error comes back from storage and not from memory.
        val read = WeatherCache().find("5128581/current")!!
        assertEquals("noConnection", read.error.id)
        assertFalse(read.isUpdated)
    }
}
