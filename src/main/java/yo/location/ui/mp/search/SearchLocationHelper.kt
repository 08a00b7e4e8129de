/*
 * Re-dispatches signal whenever the host's state or geolocation mode changes. Listeners then call
 * isGeoSearch(), which is true during the initial home search with geolocation or whenever
 * geolocation mode is on.
 */
package yo.location.ui.mp.search

import app.localization.Localizer
import rs.core.event.EventSignal

class SearchLocationHelper(private val host: LocationSearchHost) {

    val signal = EventSignal<SearchLocationHelper>()
    /**
     * This is translated once, when the helper is built.
     */
    var text=  Localizer.translate("Use current location")
        private set

    init {
        host.state().add {
            signal.dispatch(this)
        }
        host.geoLocationMode().add {
            signal.dispatch(this)
        }
    }

    fun isGeoSearch(): Boolean {
        val showCurrentLocationText =
            host.state().value == LocationSearchHost.State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
                    || host.geoLocationMode().value as Boolean
        return showCurrentLocationText
    }

}
