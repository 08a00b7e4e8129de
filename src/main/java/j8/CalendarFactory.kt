package j8

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object CalendarFactory {
    /** A Gregorian calendar on UTC, the zone local times are read in. */
    @JvmStatic
    fun create(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT)
}
