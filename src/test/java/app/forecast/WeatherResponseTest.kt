/*
 * Plain JUnit tests with no Android runtime. They parse hand-written JSON into a WeatherRecord and
 * into a Forecast, then check the fields each one reads. The forecast test also shows how
 * `findInterval` matches a time against intervals given out of order, some of them without a
 * finish.
 */
package app.forecast

import app.json.upload.JsonHelper
import app.time.TimeUtils
import cache.WeatherRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class WeatherResponseTest {
    @Test
    fun aCurrentAnswerIsReadIntoTheRecordAndItsModel() {
        val record = WeatherRecord("5128581", "current", null)
        record.readJson(JsonHelper.parseJsonObject("""{"provider":"foreca","expireAgeSec":900,
            "updateTime":{"value":"2026-12-14T10:30:00"},"station":{"id":"KNYC"},
            "temperature":{"value":-2.5},"humidity":{"value":81},"clouds":"overcast","precipitation":"snow"}"""))
        val weather = record.weather
        assertTrue(weather.have)
        // The record's time is parsed the same way as TimeUtils.parseTime, so the two values
        // compare equal.
        assertEquals(TimeUtils.parseTime("2026-12-14T10:30:00"), weather.updateTime.value)
        assertEquals(-2.5f, weather.temperature)
        assertEquals(81f, weather.humidity)
        // The JSON has no dew point, so the model leaves it as NaN.
        assertTrue(weather.dewPoint.isNaN())
        assertEquals("snow", weather.precipitation)
        assertEquals("foreca", record.providerId)
        assertEquals("KNYC", record.stationId)
        // The value 900 is read as a Long.
        assertEquals(900L, record.expireAgeSec)
        // a copy keeps the values and no longer follows the record
        val copy = record.clone() as WeatherRecord
        record.weather.temperature = 3f
        assertEquals(-2.5f, copy.weather.temperature)
    }

    @Test
    fun anIntervalIsFoundByTimeAndOneWithoutFinishLastsUntilTheNext() {
        val forecast = Forecast()
        // The intervals are listed out of order (12:00, 06:00, 09:00). Only the 06:00 interval has
        // its own finish; the outer finish of 18:00 closes the last one.
        forecast.readJson(JsonHelper.parseJsonObject("""{"intervals":{"finish":"2026-12-14T18:00:00","interval":[
            {"start":"2026-12-14T12:00:00","temperature":{"value":4}},
            {"start":"2026-12-14T06:00:00","finish":"2026-12-14T09:00:00","temperature":{"value":1}},
            {"start":"2026-12-14T09:00:00","temperature":{"value":2}}]}}"""))
        assertTrue(forecast.hasData)
        fun at(time: String) = forecast.findInterval(TimeUtils.parseTime(time))
        assertEquals(1f, at("2026-12-14T06:00:00")!!.weather.temperature)
        // 11:59 falls in the 09:00 interval, which has no finish and so lasts until the 12:00
        // start; its temperature is 2.
        assertEquals(2f, at("2026-12-14T11:59:00")!!.weather.temperature)
        // Index 2 is the 12:00 interval, so the list is held sorted by start. That interval runs
        // until the outer finish.
        assertSame(forecast.intervals[2], at("2026-12-14T17:59:59"))
        // A finish is exclusive: 18:00 itself matches nothing. Likewise 05:00, which comes before
        // the first start, matches nothing.
        assertNull(at("2026-12-14T18:00:00"))
        assertNull(at("2026-12-14T05:00:00"))
        // Reading null clears the forecast.
        forecast.readJson(null)
        assertFalse(forecast.hasData)
    }
}
