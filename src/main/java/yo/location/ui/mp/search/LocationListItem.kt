package yo.location.ui.mp.search

/** A row of the location search list. */
typealias LocationListItem = SearchLocationItem
