package app.location

import app.weather.RefreshFlags

/**
 * What changed for a LocationController on its GL thread since the last change event.
 */
class LocationDelta2 {
    var idChanged = false
    var selectionChanged = false
    var stateChanged = false
    var settled = false
    /** The location's landscape changed. */
    var landscape = false
    var weatherDelta: RefreshFlags? = null

    /** Another location is selected: what the location shows is to be applied again. */
    val major: Boolean
        get() = idChanged || selectionChanged

    override fun toString(): String =
        "idChanged=$idChanged, selectionChanged=$selectionChanged, stateChanged=$stateChanged, settled=$settled, weather=$weatherDelta"

    /** Everything changed: every flag set. */
    var all: Boolean
        get() = idChanged && selectionChanged && stateChanged
        set(value) {
            idChanged = value
            selectionChanged = value
            stateChanged = value
        }
}
