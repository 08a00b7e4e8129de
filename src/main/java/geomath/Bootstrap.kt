/*
 * Computes great-circle distances on a spherical Earth with the haversine formula.
 */
package geomath

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geographic calculations.
 */
object Bootstrap {
    private const val EARTH_RADIUS_M = 6371000.0

    /** Great-circle distance in metres between two points given in degrees. */
    @JvmStatic
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        // Example: one degree of latitude gives a ≈ 7.6e-5 and a distance of about 111195 m.
        return 2 * EARTH_RADIUS_M * asin(sqrt(a))
    }
}
