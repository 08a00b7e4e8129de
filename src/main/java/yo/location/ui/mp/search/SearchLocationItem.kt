/*
 * Holds the mutable data for one entry in the location search list and extends WeatherNotice.
 * itemType and displayType both use the nested SearchItemType enum, and every property starts
 * empty, false or NONE. resolveLocationId reports "#home" for a home item, and the stored
 * locationId for any other item.
 */
package yo.location.ui.mp.search

import locationsearch.WeatherNotice
import weather.WeatherInfo

class SearchLocationItem(var locationId: String) : WeatherNotice() {
    var title: String = ""
    var label: String? = null
    var itemType: SearchItemType = SearchItemType.NONE
    var displayType: SearchItemType = SearchItemType.NONE
    var isCurrentLocation: Boolean = false
    var isFavorite: Boolean = false
    var isEnabled: Boolean = false
    var isVisible: Boolean = false
    var description: String? = null
    var displayName: String? = null
    var isRecent: Boolean = false
    var weatherInfo: WeatherInfo? = null
    var countryName: String? = null

    override fun resolveLocationId(): String {
        // The home check comes before locationId, so a home item resolves to "#home" even if it
        // has a real id stored.
        return if (this.isHome) "#home" else this.locationId
    }

    var isSuggestion: Boolean = false
    var items: MutableList<Any> = ArrayList()

    fun describe(): String = "$locationId ($title)"

    override fun toString(): String {
        return this.locationId + ", " + this.title + ", isFav=" + this.isFavorite + ", isSug=" + this.isSuggestion
    }

    enum class SearchItemType {
        NONE, TARGET, GEO_LOCATION, FAVORITE, AIRPORT, DRAG_HANDLE, RECENT
    }
}
