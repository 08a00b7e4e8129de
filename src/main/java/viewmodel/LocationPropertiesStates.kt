package viewmodel

/** The properties screen's home section: shown for the home, with its place or the current location. */
class HomeState(val isVisible: Boolean, val isCurrentLocation: Boolean, val locationName: String) {
    override fun toString() = "isVisible=$isVisible, isCurrentLocation=$isCurrentLocation, locationName=$locationName"
}

/** Which of the properties screen's menu items show. */
class MenuState(val isRenameVisible: Boolean, val isSetAsHomeVisible: Boolean)

/** The location's season: overridden with [seasonName], or following the calendar. */
class SeasonState(val isOverridden: Boolean, val seasonName: String)

/** The location's details (its full name and coordinates), shown in the advanced section. */
class LocationDetailsState(val isVisible: Boolean, val title: String, val text: String)
