package astro

import app.geometry.CopyrightBar
import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private const val DAY_MS = 86400000L

/**
 * The sun's zenith (UTC ms) at this place on the local day that [start] (local ms) falls on: noon
 * at the place's longitude, less the equation of time.
 */
fun CopyrightBar.getFullMoonTime(start: Long, timeZone: Float, zoneBucket: Int): Long {
    val day = Math.floorDiv(start, DAY_MS)
    val b = 2 * PI * (LocalDate.ofEpochDay(day).dayOfYear - 81) / 365
    val equationOfTimeMinutes = 9.87 * sin(2 * b) - 7.53 * cos(b) - 1.5 * sin(b)
    return day * DAY_MS + ((12 - longitude / 15.0) * 3600000 - equationOfTimeMinutes * 60000).toLong()
}
