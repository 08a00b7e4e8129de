/*
 * Holds one geolocation fix as plain values, built directly or copied from an Android Location.
 */
package geolocation

import android.location.Location

/**
 * A geolocation fix.
 */
class LocationData(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Float
) {
    /**
     * Only these four fields are copied; the Location's provider, time and speed are not kept.
     */
    constructor(location: Location) : this(location.latitude, location.longitude, location.altitude, location.accuracy)

    override fun toString(): String = "$latitude, $longitude, accuracy=$accuracy"
}
