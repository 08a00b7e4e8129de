package geolocation

import rs.core.task.Task2

/**
 * A one-shot geolocation request; its result is the fix found, or null when none is known.
 */
abstract class LocationTask : Task2() {
    var location: LocationData? = null
        private set

    fun finishWith(location: LocationData?) {
        this.location = location
    }
}
