package app.location

import geolocation.LocationData

/**
 * Turns a geolocated point into location info, one pending point at a time.
 */
abstract class UiSchemeController {
    abstract fun download(location: LocationData, useCache: Boolean)

    abstract fun hasPendingLocation(): Boolean

    abstract fun cancel()
}
