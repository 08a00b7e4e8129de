package app.geometry

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * The sun's place in the sky over a point of the earth at the time set, from the low-precision
 * solar coordinates of the Astronomical Almanac (about 0.01 degree).
 */
class AstroCalc {
    class Position(val elevation: Double)

    private var time = 0L

    fun setTime(time: Long) {
        this.time = time
    }

    fun computePosition(point: CopyrightBar): Position {
        val rad = PI / 180
        val n = time / 86400000.0 - 10957.5
        val meanLongitude = (280.460 + 0.9856474 * n) % 360
        val anomaly = ((357.528 + 0.9856003 * n) % 360) * rad
        val eclipticLongitude = (meanLongitude + 1.915 * sin(anomaly) + 0.020 * sin(2 * anomaly)) * rad
        val obliquity = (23.439 - 0.0000004 * n) * rad
        val rightAscension = atan2(cos(obliquity) * sin(eclipticLongitude), cos(eclipticLongitude))
        val declination = asin(sin(obliquity) * sin(eclipticLongitude))
        val siderealHours = (18.697374558 + 24.06570982441908 * n) % 24
        val hourAngle = siderealHours * 15 * rad + point.longitude * rad - rightAscension
        val latitude = point.latitude * rad
        val elevation = asin(sin(latitude) * sin(declination) + cos(latitude) * cos(declination) * cos(hourAngle))
        return Position(elevation / rad)
    }
}
