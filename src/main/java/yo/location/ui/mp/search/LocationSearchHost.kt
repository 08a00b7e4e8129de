package yo.location.ui.mp.search

import rs.core.event.ObservableValue

/** A location search screen as its helpers see it: the search state and whether geolocation mode is on. */
interface LocationSearchHost {
    fun state(): ObservableValue<State>

    fun geoLocationMode(): ObservableValue<Boolean>

    enum class State {
        STATE_DEFAULT,
        STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
    }
}
