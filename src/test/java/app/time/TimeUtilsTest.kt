/*
 * Checks TimeUtils in several ways. Times are built with createTime, formatted without a zone and
 * parsed back, with zone offsets, "Z", missing seconds and unreadable input covered. Calendar
 * fields and local day shifts are read from built times. A fake now is set and then unset with 0.
 * The clock mode switches the pattern between 12 and 24 hours.
 */
package app.time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class TimeUtilsTest {
    @Test
    fun formatAndParseRoundTrip() {
        val t = TimeUtils.createTime(2017, 1, 11, 10, 30, 5)
        assertEquals("2017-01-11T10:30:05", TimeUtils.formatTime(t))
        assertEquals(t, TimeUtils.parseTime(TimeUtils.formatTime(t)))
        // a zone offset is taken off, "Z" and missing seconds are read
        assertEquals(t, TimeUtils.parseTime("2017-01-11T13:30:05+03:00"))
        // Missing seconds read as :00, which is 5 s, or 5000 ms, before t.
        assertEquals(t - 5000, TimeUtils.parseTime("2017-01-11T10:30Z"))

        val stamp = t + 123
        // A timestamp round trip keeps the milliseconds, here 123.
        assertEquals(stamp, TimeUtils.parseTimestamp(TimeUtils.formatTimestamp(stamp)))
        // unset and unreadable times
        assertNull(TimeUtils.formatTimestamp(0L))
        assertEquals(0L, TimeUtils.parseTime(null))
        assertEquals(0L, TimeUtils.parseTime("yesterday"))
    }

    @Test
    fun calendarFieldsOfLocalTimes() {
        // 2015-12-25 was a Friday; months count from 1, getMonth from 0, weekdays from Sunday
        val t = TimeUtils.createTime(2015, 12, 25, 23, 12, 0)
        assertEquals(12, TimeUtils.month(t))
        assertEquals(11, TimeUtils.getMonth(Date(t)))
        assertEquals(25, TimeUtils.day(t))
        // Counting Sunday as 1, Friday is 6.
        assertEquals(6, TimeUtils.weekday(t))
        assertEquals(TimeUtils.toTimestamp(2015, 12, 25), TimeUtils.startOfDay(t))
        // three hours east, the local day is the 26th
        assertEquals(26, TimeUtils.day(TimeUtils.utcToLocal(t, 3f)))

        val eve = Date(TimeUtils.createTime(2015, 12, 23, 23, 0, 0))
        val day = Date(TimeUtils.createTime(2015, 12, 24, 23, 0, 0))
        // daysBetween is signed: from the 23rd to the 24th is 1 day, and the other way round is
        // -1.
        assertEquals(-1L, TimeUtils.daysBetween(day, eve))
        assertEquals(1L, TimeUtils.daysBetween(eve, day))
    }

    @Test
    fun fakeNowHoldsUntilUnset() {
        val t = TimeUtils.createTime(2017, 4, 10, 6, 40, 0)
        // The finally block sets 0 to unset the fake time, so later code sees the real clock.
        TimeUtils.setFakeNow(t)
        try {
            assertEquals(t, TimeUtils.getNow())
        } finally {
            TimeUtils.setFakeNow(0L)
        }
        // Once unset, now() is the real clock again, which is past this 2017 time.
        assertTrue(TimeUtils.now() > t)
    }

    @Test
    fun clockModeSwitchesTheClockPatternAndAnUnknownModeKeepsIt() {
        val t = TimeUtils.createTime(2017, 1, 11, 15, 4, 5)
        try {
            // Mode "12" turns 15:04:05 into 3:04:05 with no am/pm marker; a null mode keeps the
            // "12" pattern, and finally puts the mode back to "24".
            TimeUtils.setMode("12")
            assertEquals("3:04:05", TimeUtils.formatClock(t))
            TimeUtils.setMode(null)
            assertEquals("3:04:05", TimeUtils.formatClock(t))
            TimeUtils.setMode("24")
            assertEquals("15:04:05", TimeUtils.formatClock(t))
        } finally {
            TimeUtils.setMode("24")
        }
    }
}
