package astro

import app.geometry.CopyrightBar

private const val SYNODIC_MONTH_MS = 29.530588853 * 86400000.0
/** A full moon, 2000-01-21 04:40 UTC. */
private const val FULL_MOON_MS = 948429600000L

/** The first full moon (UTC ms, the mean lunation) from [start] on; it is the same all over the earth. */
fun CopyrightBar.getFullMoonTime(start: Long, timeZone: Float, zoneBucket: Int): Long {
    val n = Math.ceil((start - FULL_MOON_MS) / SYNODIC_MONTH_MS)
    return FULL_MOON_MS + (n * SYNODIC_MONTH_MS).toLong()
}
