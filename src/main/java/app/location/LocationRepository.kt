/*
 * Keeps location state persisted and restorable. Saved, removed and changed events from
 * LocationInfoCache collect ids into changedIds and deletedIds and raise a save request. That
 * request reaches validate only when the repository is loaded and no write is in flight. validate
 * then builds a LocationWriteTask that deletes, inserts and optionally stores the full state json
 * in one database transaction on the worker thread. When that task finishes, it either starts
 * another write for changes that arrived meanwhile or completes taskQueue. buildJson and readJson
 * convert the recents, home, selected, geo and visited state of locationManager to and from json,
 * and every entry point other than the write task expects the main thread.
 */
package app.location

import app.data.DatabaseProvider
import app.db.AppDatabase
import app.json.JsonPrimitives
import app.json.upload.JsonHelper
import app.reporting.Crashlytics as CrashReporter
import geometry.DebugFlags
import geometry.Platform
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.p
import rs.core.severe
import rs.core.task.NoOpTask
import rs.core.task.ScopedTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.DeferredAction
import app.cash.sqldelight.TransactionWithoutReturn

class LocationRepository constructor(
    val locationManager: LocationManager
) {
    /**
     * At most one write runs at a time: while this is non-null, scheduleValidateIfReady does
     * nothing and validate re-flags the save instead of starting a second task.
     */
    private var writeTask: Task2? = null
    /**
     * Set by requestFullSave and consumed by createWriteTask, which then adds buildJson output to
     * the write and resets this to false.
     */
    private var saveAll = false
    var restoring = false
        private set // true while the location state json is being read
    var missingLocations = false
        private set // some recent locations were skipped because their LocationInfo was missing
    /**
     * Gate for saving: changes recorded before setLoaded(true) only queue up, and createWriteTask
     * checks this is true.
     */
    private var loaded = false
    /**
     * Pending save flag; only its false-to-true transition in setSaveRequested tries to schedule
     * validate.
     */
    private var saveRequested = false

    /**
     * Started by validate when a write begins and marked done by writeFinishListener once a write
     * ends with no further changes queued.
     */
    val taskQueue = NoOpTask()
    /**
     * Ids whose LocationInfo must be re-serialized and inserted; createWriteTask swaps in fresh
     * lists, so events arriving during a write land in the next batch.
     */
    private var changedIds = ArrayList<String>()
    private var deletedIds = ArrayList<String>()
    /**
     * scheduleValidateIfReady calls invalidate on this to get validate run.
     */
    private val validateRunner = DeferredAction(::validate, "LocationRepository.validate")

    init {
        assertThread()
        // Saved and removed events are ignored while the cache is loading, so rows read from
        // storage are not written straight back.
        LocationInfoCache.savedEvent.add(object : EventListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                if (LocationInfoCache.isLoading()) return
                onLocationAdded(value)
            }
        })
        LocationInfoCache.removedEvent.add(object : EventListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                if (LocationInfoCache.isLoading()) return
                onLocationRemoved(value)
            }
        })
        // A change event during loading fails the check, unlike the other two events, which just
        // return.
        LocationInfoCache.changeEvent.add(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                check(!LocationInfoCache.isLoading()) { "Unexpected onChange while LocationInfoCache is still loading" }
                // Assumes every change event is a DeltaEvent carrying InfoDeltas; anything else
                // fails the cast, and getOrThrow fails for an id no longer in the cache.
                val delta = (value as DeltaEvent).data as LocationInfoCache.InfoDeltas
                for (item in delta.infoDeltas) {
                    onLocationChanged(LocationInfoCache.getOrThrow(item.locationId))
                }
            }
        })
    }

    /**
     * Geo, home, selected, ip and visited fields sit at the top level, and the recents list is
     * nested under "recentLocations" as {"location":[...]}, the layout readJson expects.
     */
    fun buildJson(): String {
        val obj = LinkedHashMap<String, JsonElement>()

        putGeoLocationJson(obj)

        val recentsElement = LinkedHashMap<String, JsonElement>()
        putRecentLocationsJson(recentsElement)
        JsonHelper.putObject(obj, "recentLocations", JsonObject(recentsElement))

        return JsonHelper.serializeElement(JsonObject(obj))
    }

    /**
     * Recents are rebuilt before the geo section is read, so readGeoLocationJson works against the
     * restored recentIds and recents.
     */
    fun readJson(parent: JsonObject) {
        val recentsObj = JsonHelper.getObjectAtPath(parent, "recentLocations")
        readRecentLocationsJson(recentsObj)

        readGeoLocationJson(parent)
    }

    private fun readGeoLocationJson(obj: JsonObject?) {
        assertThread()
        if (obj == null) return
        // Stays true only for the span of this method; an exception thrown below leaves it set.
        restoring = true
        val isGeoLocationEnabled = JsonHelper.getBoolean(obj, "geoLocationEnabled", false)
        locationManager.isGeoLocationEnabled = isGeoLocationEnabled
        val geoLocationRootObj = JsonHelper.getElementAtPath(obj, "geoLocation")?.let {
            JsonPrimitives.asJsonObject(it)
        }
        val geoLocationOptionsObj = JsonHelper.getElementAtPath(obj, "lastGeoLocation")?.let {
            JsonPrimitives.asJsonObject(it)
        }
        // geoLocation is read, then afterRead is called, when either the "geoLocation" or the
        // "lastGeoLocation" object exists.
        if (geoLocationRootObj != null || geoLocationOptionsObj != null) {
            locationManager.geoLocation.readJson(geoLocationRootObj, geoLocationOptionsObj)
            locationManager.geoLocation.afterRead()
        }

        val geoLocationIpObj = JsonHelper.getElementAtPath(obj, "ipLocation")?.let {
            JsonPrimitives.asJsonObject(it)
        }
        if (geoLocationIpObj != null) {
            // The ip holder is created on demand and only when the json has an "ipLocation"
            // object.
            val ipLocation = locationManager.ipLocation ?: LocationIdHolder().also { locationManager.ipLocation = it }
            ipLocation.readFromJson(geoLocationIpObj)
        }

        // homeLocationId
        val homeId0 = JsonHelper.getString(obj, "homeLocationId")
        // The saved home id survives only if the cache still knows it and reading fixedHomeId does
        // not throw DuplicateRecentLocationException; the value read is only logged, and the
        // stored id is homeId0.
        val homeId = if (homeId0 != null) {
            val homeInfo = LocationInfoCache.find(homeId0)
            if (homeInfo != null) {
                try {
                    val selectedRecent = locationManager.fixedHomeId
                    p("locationManager.fixedHomeId=$selectedRecent, homeId=$homeId0")
                    homeId0
                } catch (err: DuplicateRecentLocationException) {
                    severe(err)
                    CrashReporter.recordException(err)
                    null
                }
            } else {
                severe("home not found in LocationInfoCache, homeId=$homeId0")
                null
            }
        } else null

        // selectedId
        val selectedId0 = JsonHelper.getString(obj, "selectedId")
        // The lookup uses the resolved id, but the unresolved selectedId0 is what gets stored. For
        // example, an unknown id falls back to the accepted homeId, or to "#home" when no home was
        // accepted.
        if (selectedId0 != null) {
            val resolvedSelectedId = locationManager.resolveId(selectedId0)
            val selectedInfo = LocationInfoCache.find(resolvedSelectedId)
            locationManager.selectedId =
                if (selectedInfo != null) selectedId0 else {
                    severe("selectedId not found in LocationInfoCache, resolvedSelectedId=$resolvedSelectedId")
                    homeId ?: "#home"
                }
        }

        // Set after the selection fallback, which uses the local homeId rather than this property.
        locationManager.fixedHomeId = homeId

        // visited locations
        val visitedLocations = JsonHelper.getElementAtPath(obj, "visitedLocations")?.let { JsonPrimitives.asJsonArray(it) }
        // Called even when the array is absent, passing null.
        locationManager.visitedLocations.readJson(visitedLocations)

        restoring = false
    }

    private fun readRecentLocationsJson(obj: JsonObject?) {
        assertThread()
        if (obj == null) return

        val locationsElement = JsonHelper.getElementAtPath(obj, "location")
        // A missing "location" key makes this cast throw, so a "recentLocations" object without it
        // aborts the restore.
        val locationsList = locationsElement as JsonArray

        // At most 70 entries are read; with 100 stored, indices 70 to 99 are ignored.
        val count = locationsList.size.coerceAtMost(70)
        // Only recentIds is replaced here; recents is not cleared, so an id already present there
        // is skipped below as already added.
        locationManager.recentIds = ArrayList<String>()
        var hasFavorite = false
        var firstFavorite = -1
        var firstRecent = -1
        for (i in 0 until count) {
            val element = locationsList[i]
            if (element !is JsonObject) {
                CrashReporter.setStringKey("ob", element.toString())
                CrashReporter.recordException(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }
            val locationObj = element
            // A non-object entry is only reported and skipped, but an object without "id" throws
            // and stops the restore.
            val id = JsonHelper.getString(locationObj, "id") ?: throw NullPointerException("id is null")

            val isFavorite = JsonHelper.getBoolean(locationObj, "isFavorite", false)

            val fixedId = LocationIds.fixId(id)

            // The cache check runs on the fixed id, and a miss sets missingLocations instead of
            // failing.
            if (LocationInfoCache.find(fixedId) == null) {
                severe("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=$fixedId")
                CrashReporter.setStringKey("id", fixedId)
                CrashReporter.recordException(IllegalStateException("info missing, location restore skipped"))
                missingLocations = true
                continue
            }

            // After fixId every id must carry the "gn:" prefix, or the whole restore throws.
            if (!fixedId.startsWith("gn:")) {
                throw IllegalStateException("gn missing, id=$fixedId")
            }

            if (locationManager.recents.get(fixedId) != null) {
                CrashReporter.setStringKey("id", fixedId)
                CrashReporter.recordException(IllegalStateException("Location is already added"))
                continue
            }

            // firstFavorite is overwritten by each favorite, so it holds the latest favorite seen,
            // while firstRecent keeps the first non-favorite. For favorites at 0 and 1 and a
            // recent at 2, 1 < 2 passes; a favorite at 3 after that recent gives 3 > 2 and is
            // reported.
            if (isFavorite) {
                firstFavorite = i
            } else if (!isFavorite && firstRecent == -1) {
                firstRecent = i
            }

            // Indices are positions in the json array, including skipped entries, and the check
            // only runs once both kinds have been seen.
            if (firstFavorite != -1 && firstRecent != -1) {
                hasFavorite = true
                if (DebugFlags.assertionsEnabled) {
                    check(firstFavorite < firstRecent) { "Recent locations must be located below favorites" }
                }
                if (firstFavorite > firstRecent) {
                    CrashReporter.setStringKey("f_r", "$firstFavorite, $firstRecent")
                    CrashReporter.recordException(RuntimeException("Recent locations must be located below favorites"))
                }
            }

            locationManager.recentIds.add(fixedId)
            locationManager.recents.put(fixedId, LocationManager.Recent(isFavorite))
        }

        // The sort is needed only when both kinds occur. ArrayList sortWith is stable, so [r1, f1,
        // r2, f2] becomes [f1, f2, r1, r2] with each group's order kept.
        if (hasFavorite) {
            // favorites first, recent locations after them
            locationManager.recentIds.sortWith(object : Comparator<String> {
                override fun compare(o1: String, o2: String): Int {
                    var s1 = 0;
                    var s2 = 0;
                    // Key 0 for favorites and 1 for recents, so compareValues puts favorites
                    // first; every id in recentIds was put into recents above, so the throw branch
                    // is not reached from this loop.
                    var r: LocationManager.Recent = locationManager.recents.get(o1)
                            ?: throw IllegalStateException("recent is null")
                    s1 = if (!r.isFavorite) 1 else 0
                    r = locationManager.recents.get(o2) ?: throw IllegalStateException("recent is null")
                    s2 = if (!r.isFavorite) 1 else 0
                    return compareValues(s1, s2)
                }
            })
        }
    }

    private fun putGeoLocationJson(obj: MutableMap<String, JsonElement>) {
        assertThread()
        // Uses false as the default, matching the default readGeoLocationJson reads back.
        JsonHelper.putBooleanIfChanged(obj, "geoLocationEnabled", locationManager.isGeoLocationEnabled, false)
        JsonHelper.putString(obj, "homeLocationId", locationManager.fixedHomeId)
        JsonHelper.putString(obj, "selectedId", locationManager.selectedId)

        val geoLocationMap = LinkedHashMap<String, JsonElement>()
        locationManager.geoLocation.writeJson(geoLocationMap)
        // geoLocation is always written, ipLocation only when set, and visitedLocations only when
        // non-empty; the reader tolerates each one being absent.
        obj["geoLocation"] = JsonObject(geoLocationMap)

        var ipLocation = locationManager.ipLocation
        if (ipLocation != null) {
            val ipLocationMap = LinkedHashMap<String, JsonElement>()
            ipLocation.writeToJson(ipLocationMap)
            obj["ipLocation"] = JsonObject(ipLocationMap)
        }
        val vl = locationManager.visitedLocations
        val visitedList = ArrayList<JsonElement>()
        vl.writeJson(visitedList)
        if (visitedList.size != 0) {
            obj["visitedLocations"] = JsonArray(visitedList)
        }
    }

    private fun putRecentLocationsJson(recentsObject: MutableMap<String, JsonElement>) {
        p("LocationManager", "writeRecentLocationsJson: " + locationManager.recentIds.size)
        val recentLocations = ArrayList<JsonElement>()
        recentsObject["location"] = JsonArray(recentLocations)

        var ids = ArrayList<String>()
        // Mirrors the ordering check in readRecentLocationsJson, tracking the latest favorite and
        // the first recent by position in recentIds.
        var lastFavorite = -1

        val count = locationManager.recentIds.size
        var firstRecent = -1
        for (i in 0 until count) {
            val id = locationManager.recentIds[i]
            // Every id in recentIds must have an entry in recents, or serialization throws.
            val recent = locationManager.recents[id] ?: throw IllegalStateException("recent is null 2")
            val locationObj = LinkedHashMap<String, JsonElement>()
            JsonHelper.putString(locationObj, "id", id)
            val isFavorite = recent.isFavorite
            if (isFavorite) {
                lastFavorite = i
            } else if (!isFavorite && firstRecent == -1) {
                firstRecent = i
            }
            if (lastFavorite != -1 && firstRecent != -1) {
                if (DebugFlags.assertionsEnabled) {
                    check(lastFavorite < firstRecent) { "Recent locations must be located below favorites" }
                }
                if (lastFavorite > firstRecent) {
                    CrashReporter.setStringKey("f_r", "$lastFavorite, $firstRecent")
                    CrashReporter.recordException(RuntimeException("Recent locations must be located below favorites"))
                }
            }
            // isFavorite is written only for favorites; non-favorites omit it and read back as
            // false.
            if (isFavorite) {
                JsonHelper.putBooleanIfChanged(locationObj, "isFavorite", true, false)
            }
            // With the flag on, a repeated id in recentIds throws instead of being written twice.
            if (DebugFlags.duplicateCheckEnabled) {
                if (ids.contains(id)) {
                    throw IllegalStateException("Duplicate location $id")
                }
                ids.add(id)
            }
            recentLocations.add(JsonObject(locationObj))
        }
    }

    /**
     * A deleted id is dropped from changedIds, so createWriteTask never asks the cache for it and
     * the delete is not undone by an insert in the same batch.
     */
    private fun markLocationDeleted(id: String) {
        if (!deletedIds.contains(id)) {
            deletedIds.add(id)
        }
        changedIds.removeAll { it == id }
        requestSave()
    }

    private fun onLocationRemoved(info: LocationInfo) {
        assertThread()
        p("LocationRepository", "onLocationInfoRemoved: " + info.getId())
        markLocationDeleted(info.getId())
    }

    private fun onLocationAdded(info: LocationInfo) {
        assertThread()
        // Appends without the duplicate check that addChangedId does.
        changedIds.add(info.getId())
        requestSave()
    }

    private fun addChangedId(id: String) {
        if (!changedIds.contains(id)) {
            changedIds.add(id)
        }
        requestSave()
    }

    private fun onLocationChanged(info: LocationInfo) {
        assertThread()
        p("LocationRepository", "onLocationInfoChanged: " + info.getId())
        addChangedId(info.getId())
    }

    /**
     * Clearing the task while a save is pending lets the queued request go straight to validate.
     */
    private fun setWriteTask(task: Task2?) {
        if (writeTask == task) return
        writeTask = task
        if (saveRequested) {
            scheduleValidateIfReady()
        }
    }

    private fun setSaveRequested(requested: Boolean) {
        if (this.saveRequested == requested) return
        this.saveRequested = requested
        if (requested) {
            scheduleValidateIfReady()
        }
    }

    /**
     * Save requests made before loading are held until this turns true, then scheduled once.
     */
    fun setLoaded(isLoaded: Boolean) {
        if (loaded == isLoaded) return
        loaded = isLoaded
        scheduleValidateIfReady()
    }

    /**
     * saveRequested is cleared before invalidating, so requests that arrive later set it again and
     * are not lost.
     */
    private fun scheduleValidateIfReady() {
        if (saveRequested && loaded && writeTask == null) {
            setSaveRequested(false)
            validateRunner.invalidate()
        }
    }

    /**
     * A removal during a write sets saveRequested but cannot schedule while writeTask is set. With
     * no changed ids left, setWriteTask(null) then sees saveRequested and schedules validate for
     * that deletion. With changed ids, the next task is chained directly and takes any pending
     * deletes and saveAll too.
     */
    private val writeFinishListener: EventListener<TaskEvent> = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            assertThread()
            val finishedTask = writeTask ?: throw IllegalStateException("currentWriteTask is null".toString())
            p("LocationRepository", "LocationRepository.onWriteTaskFinish()")
            finishedTask.onFinishSignal.remove(this)
            if (changedIds.size != 0) {
                p("LocationRepository", "restarting write task ...")
                val nextTask = createWriteTask()
                if (nextTask != null) {
                    changedIds = ArrayList<String>()
                    setWriteTask(nextTask)
                    nextTask.start()
                }
                return
            }
            setWriteTask(null)
            taskQueue.done()
        }
    }

    /**
     * Reaching this with a write in flight re-raises the request, so the save runs after that
     * write finishes.
     */
    private fun validate() {
        assertThread()
        if (writeTask != null) {
            severe("LocationRepository, before write task start. One more save required")
            setSaveRequested(true)
            return
        }
        val task = createWriteTask()
        // Nothing starts when createWriteTask finds nothing to write, and taskQueue is then left
        // as it was.
        if (task != null) {
            taskQueue.isRestartAllowed = true
            taskQueue.start()
            setWriteTask(task)
            task.start()
        }
    }

    private fun assertThread() {
        Platform.mainThread.assertThread()
    }

    /**
     * Everything is serialized here on the main thread, including parcel json and optional
     * buildJson output, so the worker only receives strings. For changed [a, b], deleted [c] and
     * saveAll false, the task gets parcels for a and b, deleteList [c], and no json. Both lists
     * and saveAll are reset only when a task is actually built.
     */
    private fun createWriteTask(): LocationWriteTask? {
        check(loaded)
        val locationsToDelete = !deletedIds.isEmpty()
        var shouldWrite = locationsToDelete
        val parcels = if (changedIds.isNotEmpty()) {
            shouldWrite = true
            LocationInfoParcel.toParcels(changedIds)
        } else null
        val recentLocationsJson = if (saveAll) {
            buildJson().also { shouldWrite = true }
        } else null
        if (!shouldWrite) return null
        // The old list object is handed to the task, and a fresh one replaces it, so later
        // deletions do not change a running write.
        val deleteList = deletedIds
        changedIds = ArrayList()
        deletedIds = ArrayList()
        saveAll = false
        val task = LocationWriteTask(parcels, deleteList, recentLocationsJson)
        task.name = "LocationRepository.write"
        task.onFinishSignal.add(writeFinishListener)
        return task
    }

    /**
     * Requests a save that also writes the full location state json.
     */
    fun requestFullSave() {
        saveAll = true
        requestSave()
    }

    private fun requestSave() {
        setSaveRequested(true)
    }

    companion object

    /**
     * Holds an id with its serialized LocationInfo, with value equality over both fields.
     */
    class LocationInfoParcel(val id: String, val json: String) {
        companion object {
            /**
             * Throws if any id is missing from LocationInfoCache, which is why deleted ids are
             * removed from changedIds first.
             */
            fun toParcels(ids: List<String>): List<LocationInfoParcel> {
                val result = ArrayList<LocationInfoParcel>()
                for (id in ids) {
                    val info = LocationInfoCache.getOrThrow(id)
                    result.add(LocationInfoParcel(id, info.toJsonString()))
                }
                return result
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LocationInfoParcel) return false
            val o = other
            if (id != o.id) return false
            if (json != o.json) return false
            return true
        }

        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + json.hashCode()
            return result
        }

        override fun toString(): String {
            return "LocationInfoParcel(id=$id, json=$json)"
        }
    }

    /**
     * Runs on the worker thread and does all deletes, inserts and the json map write in a single
     * database transaction.
     */
    private class LocationWriteTask(
        private val locations: List<LocationInfoParcel>?,
        private val deleteList: List<String>,
        private val locationJson: String?
    ) : ScopedTask(Platform.workerThread) {
        override fun doRun() {
            val database: AppDatabase = DatabaseProvider.database
            database.transaction { writeInTransaction(database, this) }
        }

        private fun onTransactionEnd() {}

        private fun logTransactionError() {
            val err = IllegalStateException("LocationRepository transaction error, LocationManager state was not saved.")
            CrashReporter.recordException(err)
        }

        private fun writeInTransaction(database: AppDatabase, transaction: TransactionWithoutReturn) {
            // A rollback is reported, so a failed transaction is recorded but not retried.
            transaction.afterRollback { logTransactionError() }
            transaction.afterCommit { onTransactionEnd() }
            val removeIds = deleteList
            // Deletes run before inserts, so an id present in both lists ends up stored.
            for (id in removeIds) {
                database.locationQueries.deleteLocation(id)
            }
            if (locations != null) {
                for (location in locations) {
                    // A failing insert is recorded and the loop moves on to the remaining
                    // locations.
                    try {
                        database.locationQueries.insertLocation(location.id, location.json)
                    } catch (err: Exception) {
                        CrashReporter.recordException(err)
                    }
                }
            }
            if (locationJson != null) {
                // The full state json is stored under the key "location", and only when this batch
                // was a full save.
                database.jsonMapQueries.insertJsonMap("location", locationJson)
            }
        }
    }
}
