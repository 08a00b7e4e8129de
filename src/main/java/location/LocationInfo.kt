package location

/**
 * The location that a location screen opens with, and whether it is the home.
 */
class LocationInfo(val locationId: String, val isHome: Boolean)
