package timeformat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** A clock pattern such as "H:mm:ss", applied to the UTC fields of a (local) time. */
class TimeFormat private constructor(private val pattern: String) {
    fun format(time: Long): String {
        val f = SimpleDateFormat(pattern, Locale.ROOT)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(time))
    }

    companion object {
        /** Null when the pattern is not a valid date pattern. */
        fun parse(pattern: String): TimeFormat? = try {
            SimpleDateFormat(pattern, Locale.ROOT)
            TimeFormat(pattern)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
