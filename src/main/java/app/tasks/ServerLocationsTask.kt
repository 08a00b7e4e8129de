package app.tasks

import app.cash.sqldelight.TransactionWithoutReturn
import app.db.LocationQueries
import app.json.upload.JsonHelper
import app.location.LocationRepository
import app.location.LocationIds as ServerIds
import app.options.OptionsStore
import geometry.Platform
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.task.ScopedTask

/**
 * Task for importing server locations from backup JSON data.
 * Parses location data from the backup JSON structure and saves them to the database
 * in a transaction.
 *
 * @param json JsonObject containing the serialized backup data with locations nested 
 *             under the "locations" path in the JSON hierarchy
 */
class ServerLocationsTask(
    private val json: JsonObject?
)
    : ScopedTask(Platform.dispatcher()) {

    /**
     * Runs only when "locations.location" exists as an array; an empty array still counts.
     */
    override fun doNeed(): Boolean {
        if (json == null) {
            return false
        }
        val locationsElement =  JsonHelper.getObjectAtPath(json, "locations")
        val jsonArray = if (locationsElement != null) {
            JsonHelper.getJsonArray(locationsElement, "location")
        } else {
            null
        }

        if (jsonArray == null) {
            return false
        }

        return true
    }

    override fun doRun() {
         importLocations()
    }

    /**
     * Imports server locations from the backup JSON data.
     * <p>
     * Extracts location data from the "locations" section of the JSON,
     * keeps entries whose server id maps to a location id, and creates location entries
     * in the database using a transaction.
     * </p>
     */
    private fun importLocations() {

        // Repeats the doNeed checks, because json is nullable and doRun does not rely on doNeed
        // having passed.
        val locationsElement =  JsonHelper.getObjectAtPath(json, "locations")
        if (locationsElement == null) {
            return
        }

        val locationArray = JsonHelper.getJsonArray(locationsElement, "location")
        if (locationArray == null) {
            return
        }

        val locations = mutableListOf<LocationRepository.LocationInfoParcel>()
        for(i in locationArray.indices) {
            val item =  locationArray[i]
            // Throws if an array element is not a JSON object, which aborts the whole import.
            val location = item.jsonObject
            val server = JsonHelper.getObjectAtPath(location, "server")
            val id = JsonHelper.getString(server, "id")
            val deviceId = ServerIds.normalizeId(id)
            // Entries whose server id does not normalise are dropped; each kept entry is stored as
            // its full JSON, keyed by the normalised id.
            if (deviceId != null) {
                val jsonString = JsonHelper.serializeElement(location)
                locations.add(LocationRepository.LocationInfoParcel(deviceId, jsonString))
            }
        }

        val db = OptionsStore.INSTANCE.options
        val queries = db.locationQueries
        // All inserts share one transaction, so a failure on one location writes none of them.
        queries.transaction { saveServerLocations(locations, queries, this) }
    }

    private fun saveServerLocations(
        locations: List<LocationRepository.LocationInfoParcel>,
        queries: LocationQueries,
        transaction: TransactionWithoutReturn) {
        for(location in locations) {
            queries.insertLocation(location.id, location.json)
        }
    }
}
