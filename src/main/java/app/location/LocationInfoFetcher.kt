package app.location

/**
 * Loads the info of a location by its id, for the client named by clientItem.
 */
abstract class LocationInfoFetcher {
    abstract fun requestLocationInfo(locationId: String, clientItem: String)
}
