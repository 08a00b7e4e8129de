/*
 * Loads one location, and for a district also its city, from the local database on the task pool.
 * It then publishes them to the in-memory location cache on the dispatcher thread. The Loader
 * reads inside one database transaction and keeps the results and any error. doRun inspects these
 * and either fails, finishes empty, or posts the cache update and finishes from that post. getInfo
 * yields the loaded location only until doAfterFinish clears it.
 */
package app.location

import app.location.LocationInfoCache as LocationStore
import app.db.AppDatabase
import app.db.Location2
import app.options.OptionsStore
import app.reporting.Crashlytics as ErrorReporter
import geometry.Platform
import rs.core.RsError
import rs.core.severe
import rs.core.task.ScopedTask
import app.cash.sqldelight.TransactionWithoutReturn

class LocationInfoDbLoadTask(private val locationId: String) :
    ScopedTask(Platform.taskPool()) {

    private var locationInfo: LocationInfo? = null

    init {
        // Auto finish is off, so each path in doRun calls done or errorFinish itself, one of them
        // from inside the dispatcher post.
        isAutoFinish = false
    }

    override fun doRun() {
        try {
            val l = Loader(locationId)
            l.run()
            // A task cancelled while the database was read returns without touching the cache or
            // finishing.
            if (isCancelled) {
                return
            }

            val err = l.getError()
            if (err != null) {
                errorFinish(err)
                return
            }

            val loaded = l.getLocationInfo()
            // A missing row is not an error: the task succeeds and getInfo returns null.
            if (loaded == null) {
                done()
                return
            }

            Platform.dispatcher().post {
                // The city is stored in the cache before the location that points to it.
                val cityInfo = l.getCityInfo()
                if (cityInfo != null) {
                    LocationStore.put(cityInfo)
                }

                LocationStore.put(loaded)
                this@LocationInfoDbLoadTask.locationInfo = loaded
                done()
            }
        } catch (e: Exception) {
            severe(e.stackTraceToString())
            throw e
        }
    }

    override fun doRetry(z: Boolean) {
        super.doRetry(z)
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        this.locationInfo = null
    }

    fun getInfo(): LocationInfo? {
        return locationInfo
    }

    class Loader(private val locationId: String) : Runnable {
        private var locationInfo: LocationInfo? = null
        private var cityInfo: LocationInfo? = null
        private var error: RsError? = null

        override fun run() {
            val db = OptionsStore.INSTANCE.options
            try {
                // Exceptions are recorded, not rethrown, so doRun sees only what the Loader
                // stored. A failure inside the transaction also rolls it back, which sets error
                // through onTransactionError.
                db.transaction(false) { loadLocationAndCity(db, this@Loader, this) }
            } catch (e: Exception) {
                ErrorReporter.forwarder.recordException(e)
            }
        }

        private fun loadLocationAndCity(
            database: AppDatabase,
            loader: Loader,
            transaction: TransactionWithoutReturn
        ) {
            // Registered before any query, so a rollback during the reads still marks the load as
            // failed.
            transaction.afterRollback { onTransactionError() }

            transaction.afterCommit { onTransactionDone() }

            try {
                val locationRow: Location2? = database.locationQueries.getLocation(loader.locationId).executeAsOneOrNull()
                if (locationRow == null) {
                    return
                }

                val parsedLocation = LocationInfo.fromJson(locationRow.json)
                // The parse result is stored even when null, alongside the error set just below.
                loader.locationInfo = parsedLocation
                if (parsedLocation == null) {
                    loader.error = RsError("error", "Parse location json error")
                    return
                }

                // For a district, the city row is read in the same transaction, under the id
                // LocationIds.cityIdOf derives from the server's cityId. The parsed city becomes
                // the district's parent.
                if (parsedLocation.getServer().isDistrict()) {
                    val cityId = LocationIds.cityIdOf(parsedLocation.getServer().cityId)
                    val cityRow: Location2? = database
                        .locationQueries
                        .getLocation(cityId).executeAsOneOrNull()
                    if (cityRow == null) {
                        val builder = StringBuilder()
                        builder.append("city not found for ")
                        builder.append(cityId)
                        loader.error = RsError(builder.toString())
                        return
                    }

                    val cityLoaded = LocationInfo.fromJson(cityRow.json)
                    // The parent is set before the null check, so a failed city parse leaves the
                    // district with a null parent and an error.
                    parsedLocation.setParent(cityLoaded)
                    loader.cityInfo = cityLoaded
                    if (cityLoaded == null) {
                        loader.error = RsError("error", "Parse json error")
                        return
                    }
                }
            } catch (e: Exception) {
                severe(e.stackTraceToString())
                throw e
            }
        }

        private fun onTransactionDone() {
        }

        private fun onTransactionError() {
            val exception =
                IllegalStateException("jsonMap transaction error, LocationInfo was not loaded, id=" + locationId + ".")
            ErrorReporter.forwarder.recordException(exception)
            error = RsError("error", "Error")
        }

        fun getLocationInfo(): LocationInfo? {
            return locationInfo
        }

        fun getCityInfo(): LocationInfo? {
            return cityInfo
        }

        fun getError(): RsError? {
            return error
        }
    }
}
