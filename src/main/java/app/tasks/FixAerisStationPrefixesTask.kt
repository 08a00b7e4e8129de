package app.tasks

import oc.AppHost
import app.location.LocationStore
import app.logging.Logger as Log
import rs.core.log
import rs.core.task.Task2
import yo.core.options.AppPreferences

/**
 * Normalises the station ids of Aeris-backed locations in the store, then marks the migration as
 * done in preferences so it is not repeated.
 */
class FixAerisStationPrefixesTask : Task2() {

    override fun doStart() {
        Log.e("FixAerisStationPrefixesTask.doStart()")
        val model = AppHost.model
        val locationManager = model.locationManager
        val store = LocationStore.getAll()
        for ((_, v) in store) {
            val location = v
            val station = location.stationInfo
            if (station == null) continue

            var provider = location.getProviderId("current")
            log("station, id=${station.id}, location=${location.name}, provider=$provider")

            if ("aeris" == provider) {
                var id: String? = station.id
                var foundChange = false
                // A "pws:" prefix is dropped first so the next check sees the bare id; "pws:ABC"
                // becomes "ABC" and then "PWS_ABC".
                if (id != null && id.startsWith("pws:")) {
                    log("aeris \"pws:\" prefix stripped.")
                    id = id.substring(4)
                    foundChange = true
                }
                // Aeris station ids must start with "PWS_" or "MID_"
                if (id != null && id.indexOf("PWS_") != 0 && id.indexOf("MID_") != 0) {
                    log("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id")
                    id = "PWS_$id"
                    foundChange = true
                }
                if (foundChange) {
                    log("updating StationInfo.id with id=$id")
                    station.id = id
                    // Only changed locations are flagged for a state update.
                    location.updateState().setNeedsUpdate(true)
                }
            }
            // Runs for every location that has a station, whatever its provider.
            location.apply()
        }
        // Flush comes after the loop so that one write covers every location applied above.
        LocationStore.flush()
        locationManager.refresh()
        AppPreferences.setFixAerisStationPrefixesMigrated(true)
        done()
    }
}
