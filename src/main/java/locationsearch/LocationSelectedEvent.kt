package locationsearch

/** The location that the user picked in the search, whether it is taken as the home, and for which request. */
class LocationSelectedEvent(private val locationId: String?, private val isHome: Boolean, val requestCode: Int = 0) {
    fun locationId(): String? = locationId

    fun isHome(): Boolean = isHome
}
