/*
 * Moves the favourite and recent location data from a backup JSON object into the options database
 * as a single "location" row. doNeed() gates the run on either key being present. doRun() merges
 * both parts into one ordered map, serialises it and inserts it inside a transaction. A rollback
 * is reported to the error reporter.
 */
package app.tasks

import app.cash.sqldelight.TransactionWithoutReturn
import app.reporting.Crashlytics as ErrorReporter
import app.db.JsonMapQueries
import app.json.upload.JsonHelper
import app.options.OptionsStore
import geometry.Platform
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.task.ScopedTask

class LocationMigrationTask(private val json: JsonObject?)
    : ScopedTask(Platform.dispatcher()) {

    override fun doNeed(): Boolean {
        val favoritesElement = JsonHelper.getElementAtPath(json, "favoriteLocations")
        val recentsElement =  JsonHelper.getElementAtPath(json, "recentLocations")
        // The task is needed when either part is present. Both missing means there is nothing to
        // migrate.
        return favoritesElement != null || recentsElement != null
    }

    override fun doRun() {
        // A LinkedHashMap keeps insertion order, so the favourite entries come before the
        // "recentLocations" entry in the saved string.
        val map = LinkedHashMap<String, JsonElement>()

        val favoriteLocationsElement = JsonHelper.getElementAtPath(json, "favoriteLocations")
        if (favoriteLocationsElement != null) {
            // Round-tripping through a string yields a JsonObject. Its entries are copied to the
            // top level of the map, not nested under a key.
            val favs = JsonHelper.serializeElement(favoriteLocationsElement)
            val obj = JsonHelper.parseJsonObject(favs)
            for ((key, value) in obj) {
                map[key] = value
            }
        }

        val recentLocationsElement = JsonHelper.getElementAtPath(json, "recentLocations")
        if (recentLocationsElement != null) {
            val recents = JsonHelper.serializeElement(recentLocationsElement)
            val obj = JsonHelper.parseJsonObject(recents)
            // Recents go in as one nested object under "recentLocations". A favourite with that
            // same key would be replaced here.
            JsonHelper.putObject(map, "recentLocations", obj)
        }

        val jsonString = JsonHelper.serializeElement(JsonObject(map))
        val db = OptionsStore.INSTANCE.options
        val queries = db.jsonMapQueries
        queries.transaction { saveLocationTransaction(queries, jsonString, this) }
    }

    private fun saveLocationTransaction(queries: JsonMapQueries, jsonString: String, transaction: TransactionWithoutReturn) {
        // The callbacks are registered before the insert, so a failure in the insert is still
        // reported through afterRollback.
        transaction.afterRollback { reportSaveError() }
        transaction.afterCommit { onSaveCommitted() }
        queries.insertJsonMap("location", jsonString)
    }

    private fun reportSaveError() { ErrorReporter.report(IllegalStateException("jsonMap transaction error, LocationManager properties were not saved.")) }

    // Nothing to do after a successful commit.
    private fun onSaveCommitted() { }
}
