package app.tasks

import app.cash.sqldelight.TransactionWithoutReturn
import app.db.AppDatabase
import app.json.upload.JsonHelper
import app.options.OptionsStore
import geometry.Platform
import kotlinx.serialization.json.JsonObject
import rs.core.task.ScopedTask

/**
 * Task for importing random landscape data from backup JSON.
 * Extracts random landscape data and saves it to the database using a transaction.
 *
 * @param json JsonObject containing the serialized backup data with random landscape
 *             located under "locationManager.random" path in the JSON hierarchy
 */
class RandomLandscapeTask(private val json: JsonObject?) :
    ScopedTask(Platform.dispatcher()) {

    /**
     * Checks that both "locationManager" and its "random" child are present before doRun
     * serialises the element.
     */
    override fun doNeed(): Boolean {
        if (json == null) {
            return false
        }
        val locationManager = JsonHelper.getElementAtPath(json,"locationManager")
        return JsonHelper.getElementAtPath(locationManager, "random") != null
    }

    override fun doRun() {
        saveRandomLandscape()
    }

    private fun saveRandomLandscape() {
        val locationManager = JsonHelper.getElementAtPath(json,"locationManager")
        val randomLandscape = JsonHelper.getElementAtPath(locationManager, "random")
        val jsonString = JsonHelper.serializeElement(randomLandscape)
        val db = OptionsStore.INSTANCE.options
        db.transaction { saveLandscapeTransaction(db, jsonString, this) }
    }

    private fun saveLandscapeTransaction(
        db: AppDatabase,
        jsonString: String,
        tx: TransactionWithoutReturn
    ) {
        // Stored under "landscape" in the same json map table that LocationMigrationTask writes
        // "location" to.
        db.jsonMapQueries.insertJsonMap("landscape", jsonString)
    }
}
