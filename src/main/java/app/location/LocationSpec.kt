/*
 * Describes a location either by coordinates or by an id resolved through the app's
 * LocationManager, with NaN marking coordinates that are not set. The id constructor resolves the
 * id, strips a "gn " prefix and rejects "#home". toString prints the id, or else the coordinates,
 * or else the valid flag.
 */
package app.location

import components.AppComponents

class LocationSpec {
    var id: String? = null
        private set
    @JvmField
    var name: String? = null
    @JvmField
    var resolved: Boolean = false

    /**
     * Stays NaN for the id constructor; hasCoordinates needs both values set.
     */
    var latitude = Float.NaN
        private set
    var longitude = Float.NaN
        private set

    constructor(latitude: Float, longitude: Float) {
        // Strips a "gn " prefix; id is still unset at this point
        id?.takeIf { it.indexOf("gn ") == 0 }?.let { id = it.substring(3) }
        if (id == "#home") throw RuntimeException("Unexpected locationId: $id")

        isValid = true
        this.latitude = latitude
        this.longitude = longitude
    }

    private var isValid: Boolean = false
    var isFlagged: Boolean = false

    companion object {
    }

    /**
     * For example, a resolved "gn 123" becomes "123". A resolved "#home" throws.
     */
    constructor(abstractId: String) {
        id = AppComponents.locationManager.resolveId(abstractId)
        // Strips a "gn " prefix
        id?.takeIf { it.indexOf("gn ") == 0 }?.let { id = it.substring(3) }
        if (id == "#home") throw RuntimeException("Unexpected locationId: $id")

        isValid = true
    }

    fun hasCoordinates(): Boolean = !latitude.isNaN() && !longitude.isNaN()

    fun requireId(): String = id ?: error("Required value was null.")

    override fun toString() = buildString {
        if (id != null) {
            append("id=\"$id\"")
        } else if (latitude.isNaN() && longitude.isNaN()) {
            append("valid=$isValid")
        } else {
            append("lat=$latitude, lon=$longitude")
        }
    }
}
