package app.time

import timeformat.TimeFormatSettings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor

/**
 * Times are milliseconds since the epoch. A "local" time is a UTC time shifted by the zone offset
 * in hours, so its UTC calendar fields read as the wall clock of that zone. 0 means the time is
 * not set.
 */
object TimeUtils {
    private const val HOUR_MS = 3600000L
    private const val DAY_MS = 24 * HOUR_MS
    private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

    /** "2017-01-11T10:30:00", with optional seconds, fraction and zone ("Z" or "+03:00"). */
    private val ISO_TIME = Regex("""(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})(?::(\d{2})(?:\.(\d{1,9}))?)?\s*(Z|[+-]\d{2}:?\d{2})?""")

    /** A fixed "now" (e.g. for screenshots), or 0 to follow the system clock. */
    private var fakeNow = 0L

    @JvmStatic
    fun now(): Long = if (isUnset(fakeNow)) System.currentTimeMillis() else fakeNow

    @JvmStatic
    fun getNow(): Long = now()

    @JvmStatic
    fun nowMillis(): Long = now()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    @JvmStatic
    fun nowGmt(): Long = now()

    @JvmStatic
    fun currentGmt(): Long = now()

    /** Fixes "now" at the given time; 0 goes back to the system clock. */
    @JvmStatic
    fun setFakeNow(time: Long) {
        fakeNow = time
    }

    @JvmStatic
    fun setNow(time: Long) = setFakeNow(time)

    @JvmStatic
    fun isUnset(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isUndefined(time: Long): Boolean = isUnset(time)

    @JvmStatic
    fun isNaN(time: Long): Boolean = isUnset(time)

    @JvmStatic
    fun isNaNTime(time: Long): Boolean = isUnset(time)

    private fun calendar(time: Long): Calendar {
        val c = Calendar.getInstance(UTC, Locale.ROOT)
        c.timeInMillis = time
        return c
    }

    /** Month is 1 to 12. */
    @JvmStatic
    fun createTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long {
        val c = Calendar.getInstance(UTC, Locale.ROOT)
        c.clear()
        c.set(year, month - 1, day, hour, minute, second)
        return c.timeInMillis
    }

    @JvmStatic
    fun makeTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long =
        createTime(year, month, day, hour, minute, second)

    @JvmStatic
    fun toTimestamp(year: Int, month: Int, day: Int): Long = createTime(year, month, day, 0, 0, 0)

    /** Day of the month. */
    @JvmStatic
    fun day(time: Long): Int = calendar(time).get(Calendar.DAY_OF_MONTH)

    /** Month, 1 to 12. */
    @JvmStatic
    fun month(time: Long): Int = calendar(time).get(Calendar.MONTH) + 1

    @JvmStatic
    fun yearOf(time: Long): Int = calendar(time).get(Calendar.YEAR)

    @JvmStatic
    fun hourOf(time: Long): Int = calendar(time).get(Calendar.HOUR_OF_DAY)

    /** Day of the week as java.util.Calendar counts it: 1 is Sunday, 7 is Saturday. */
    @JvmStatic
    fun weekday(time: Long): Int = calendar(time).get(Calendar.DAY_OF_WEEK)

    @JvmStatic
    fun getDay(date: Date): Int = day(date.time)

    /** Month, 0 to 11, as java.util.Calendar counts it. */
    @JvmStatic
    fun getMonth(date: Date): Int = month(date.time) - 1

    @JvmStatic
    fun getYear(date: Date): Int = yearOf(date.time)

    /** Whole days from a to b, rounded down; negative when b is before a. */
    @JvmStatic
    fun daysBetween(a: Date, b: Date): Long = floor((b.time - a.time).toDouble() / DAY_MS).toLong()

    @JvmStatic
    fun toEpochSeconds(time: Long): Long = Math.floorDiv(time, 1000L)

    /** Seconds to milliseconds. */
    @JvmStatic
    fun toMillis(seconds: Double): Long = (seconds * 1000).toLong()

    /** Whole minutes since the epoch. */
    @JvmStatic
    fun toMinutes(time: Long): Long = Math.floorDiv(time, 60000L)

    /** Moves a time by the given number of hours. */
    @JvmStatic
    fun shift(time: Long, hours: Float): Long = time + (hours * HOUR_MS).toLong()

    @JvmStatic
    fun utcToLocal(time: Long, zone: Float): Long = shift(time, zone)

    @JvmStatic
    fun localTime(time: Long, zone: Float): Long = utcToLocal(time, zone)

    /** Now, as a local time in the zone. */
    @JvmStatic
    fun localTime(zone: Float): Long = utcToLocal(now(), zone)

    /** Now in the zone, as a local time. */
    @JvmStatic
    fun localNow(zone: Float): Date = Date(utcToLocal(now(), zone))

    @JvmStatic
    fun startOfDay(time: Long): Long = Math.floorDiv(time, DAY_MS) * DAY_MS

    @JvmStatic
    fun startOfDay(date: Date): Long = startOfDay(date.time)

    /** Start of today in the zone, as a UTC time. */
    @JvmStatic
    fun startOfDay(zone: Float): Long = shift(startOfDay(localNow(zone)), -zone)

    /** The device's zone offset now, in hours. */
    @JvmStatic
    fun getDefaultLatency(): Float = TimeZone.getDefault().getOffset(now()) / HOUR_MS.toFloat()

    private fun format(pattern: String, time: Long): String {
        val f = SimpleDateFormat(pattern, Locale.ROOT)
        f.timeZone = UTC
        return f.format(Date(time))
    }

    /** "2017-01-11T10:30:00", the form parseTime reads. */
    @JvmStatic
    fun formatTime(time: Long): String = format("yyyy-MM-dd'T'HH:mm:ss", time)

    /** Like formatTime, with milliseconds and "Z"; null for an unset time. */
    @JvmStatic
    fun formatTimestamp(time: Long): String? =
        if (isUnset(time)) null else format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", time)

    @JvmStatic
    fun formatDateTime(time: Long): String = format("yyyy-MM-dd HH:mm:ss", time)

    @JvmStatic
    fun format(time: Long): String = formatDateTime(time)

    @JvmStatic
    fun formatGmt(time: Long): String = formatDateTime(time) + " GMT"

    /** The time of day in the clock pattern of TimeFormatSettings. */
    @JvmStatic
    fun formatClock(time: Long): String = TimeFormatSettings.getTimeFormat().format(time)

    /** Reads the form formatTime and formatTimestamp write; null or unreadable text gives 0. */
    @JvmStatic
    fun parseTime(text: String?): Long {
        val m = ISO_TIME.matchEntire(text?.trim() ?: return 0L) ?: return 0L
        val g = m.groupValues
        var time = createTime(g[1].toInt(), g[2].toInt(), g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].ifEmpty { "0" }.toInt())
        if (g[7].isNotEmpty()) time += (g[7] + "00").substring(0, 3).toLong()
        val zone = g[8]
        if (zone.isNotEmpty() && zone != "Z") {
            val digits = zone.substring(1).replace(":", "")
            val offset = (digits.substring(0, 2).toLong() * 60 + digits.substring(2).toLong()) * 60000L
            time -= if (zone[0] == '-') -offset else offset
        }
        return time
    }

    @JvmStatic
    fun parseTimestamp(text: String?): Long = parseTime(text)

    /** Applies the clock setting of TimeOptions: "12" or "24" hours; any other value keeps the current pattern. */
    @JvmStatic
    fun setMode(mode: String?) {
        val pattern = when (mode) {
            "12" -> "h:mm:ss"
            "24" -> "H:mm:ss"
            else -> return
        }
        TimeFormatSettings.setTimeFormat(timeformat.TimeFormat.parse(pattern)!!)
    }
}
