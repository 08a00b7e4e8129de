package locations

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.localization.Localizer
import app.location.LocationInfoCache
import app.location.WeatherStation
import events.CardLaunchEvent
import parcel.ParcelableMap

/**
 * The weather sources of the location that the location screen opens with ("extra_location_id"
 * of its arguments): current weather (13) and forecast (14). Picking one asks, through changes,
 * for its settings screen; a result from there reads the sources again.
 */
class LocationListViewModel(state: SavedStateHandle) : ViewModel() {
    class Item(val id: String, val title: String, val station: WeatherStation?, val summary: String?)

    class Location(val id: String, val name: String)

    /** The current list of items. */
    class Items(var value: List<Item>)

    /** Requests to open a screen; each observer gets each request. */
    class Changes {
        private val observers = ArrayList<(CardLaunchEvent?) -> Unit>()

        fun observe(observer: (CardLaunchEvent?) -> Unit) {
            observers.add(observer)
        }

        fun removeObserver(observer: (CardLaunchEvent?) -> Unit) {
            observers.remove(observer)
        }

        fun dispatch(event: CardLaunchEvent) = observers.toList().forEach { it(event) }
    }

    private val locationId: String = checkNotNull(state.get<String>("extra_location_id"))
    val location = Location(locationId, LocationInfoCache.findInfo(locationId)?.getName() ?: "")
    val changes = Changes()
    val locations = Items(readItems())

    private fun readItems(): List<Item> {
        val info = LocationInfoCache.findInfo(locationId)
        fun summary(requestId: String) = info?.getProviderId(requestId) ?: Localizer.get("Default")
        return listOf(
            Item(REQUEST_IDS[0], Localizer.get("Current weather"), info?.getStationInfo(), summary(REQUEST_IDS[0])),
            Item(REQUEST_IDS[1], Localizer.get("Weather forecast"), null, summary(REQUEST_IDS[1])),
        )
    }

    fun selectItem(position: Int) {
        val event = CardLaunchEvent()
        event.requestCode = FIRST_REQUEST_CODE + position
        event.args = ParcelableMap(mapOf("locationId" to locationId))
        changes.dispatch(event)
    }

    fun onResult(requestCode: Int) {
        locations.value = readItems()
    }

    private companion object {
        const val FIRST_REQUEST_CODE = 13
        val REQUEST_IDS = listOf("current", "forecast")
    }
}
