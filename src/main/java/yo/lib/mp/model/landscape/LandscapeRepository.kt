/*
 * Stores LandscapeInfo records in the options database and loads them back into
 * LandscapeInfoCollection. LoadTask runs on the platform dispatcher: it loads the native infos,
 * reads every row into a new or existing LandscapeInfo, reads the "landscape" options JSON, and on
 * success calls initComplete, after which loadTask is cleared. Once start() has subscribed to
 * collection changes, each change event is narrowed to ids that have a modified delta, those infos
 * are copied, and a background task writes them all in one transaction. readInfo is the reverse of
 * the write in handleCollectionChange, so the column encodings of both must stay in step.
 * WriteOptionsJsonTask writes under the same "landscape" key that readOptionsJson reads.
 */
package yo.lib.mp.model.landscape

import app.db.Landscape
import app.options.OptionsStore
import app.reporting.Crashlytics as ErrorReporter
import app.json.upload.JsonHelper
import geometry.Platform
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.p
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent

class LandscapeRepository() {
    /**
     * Created with the repository and set to null by LoadTask.doAfterFinish, so null means the
     * load has finished.
     */
    var loadTask: LoadTask? = LoadTask(this)
    /**
     * Null when no "landscape" row exists or its JSON does not parse into an object.
     */
    var optionsJson: JsonObject? = null
    lateinit var loadNativeLandscapeInfos: () -> Unit
    /**
     * The casts assume a DeltaEvent that carries a LandscapeInfoCollectionDelta; any other event
     * throws ClassCastException here.
     */
    private val onLandscapeCollectionChange = EventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as LandscapeInfoCollectionDelta
        val map = delta.map
        val changedIdSet = HashSet<String>()
        for (name in map.keys) {
            val deltaList = map.get(name)
            // A name with no delta list is reported and skipped, not thrown.
            if (deltaList == null) {
                ErrorReporter.report(IllegalStateException("deltas missing"))
                continue
            }
            var isChanged = false
            // An id counts as changed if any of its deltas is modified, e.g. deltas [unmodified,
            // modified] put that id in the set.
            for (i in 0..deltaList.size - 1) {
                if ((deltaList[i] as LandscapeInfoDelta).isModified()) {
                    isChanged = true
                    break
                }
            }
            if (!isChanged) continue
            changedIdSet.add(name)
        }
        // When nothing was modified, no write task is started.
        if (changedIdSet.isEmpty()) {
            return@EventListener
        }
        handleCollectionChange(changedIdSet)
    }

    private fun handleCollectionChange(ids: Set<String>) {
        p(LOG_TAG, "handleLandscapeChange: count=${ids.size}")
        val list = ArrayList<LandscapeInfo>()
        for (id in ids) {
            // Every changed id must still be in the collection; a missing one throws before any
            // write is scheduled.
            val record = LandscapeInfoCollection.getOrNull(id) ?: throw IllegalStateException("Required value was null.")
            // Copies are made here, before the task is scheduled, and the task reads only these
            // copies, not the collection.
            val recordCopy = record.copy()
            list.add(recordCopy)
        }
        val task = object: ScopedTask(Platform.getDispatcher()) {
            override fun doRun() {
                val landscapeQueries = OptionsStore.INSTANCE.options.serverQueries
                // All changed records are written in one transaction.
                landscapeQueries.transaction {
                    for (record in list) {
                        val jsonList = ArrayList<JsonElement>()
                        // Each view writes into an ordered map that becomes one JsonObject; the
                        // list is serialized as a single JSON array string, which readInfo parses
                        // back view by view.
                        for (view in record.views) {
                            val map = LinkedHashMap<String, JsonElement>()
                            view.writeJson(map)
                            jsonList.add(JsonObject(map))
                        }
                        val viewsJson = JsonHelper.serializeElement(JsonArray(content = jsonList))
                        val id = record.id
                        // Booleans are stored as 1L or 0L; readInfo treats any nonzero value as
                        // true.
                        val isNew = if (record.isNew) 1L else 0L
                        val isNotified = if (record.isNotified) 1L else 0L
                        val likeStatus = record.likeStatus.status.toLong()
                        val isReloadPending = if (record.isRedownloadPending) 1L else 0L
                        val timestamp = record.timestamp
                        // Orientation index 1 goes to the portrait column and 2 to the landscape
                        // column; readInfo restores them to the same indices.
                        val portraitInfo = record.getOrientationInfo(1).toJsonString()
                        val landscapeInfo = record.getOrientationInfo(2).toJsonString()
                        val filesExpirationGmt = record.filesExpirationGmt
                        val daysCounter = record.trialDaysCounter.toLong()
                        // Always written as 0, whatever the record holds.
                        val timestampCounter = 0L
                        val trialTimestamp = record.trialTimestamp
                        val serverInfo = record.serverInfo
                        val serverJson = serverInfo?.toJsonString()
                        val customJson = JsonHelper.encodeElementNullable(record.customJson)
                        val isRewardedTrial = if (record.isRewardedTrial) 1L else 0L
                        val openCounter = record.openCounter.toLong()
                        val serverVersionCheckTimestamp = record.serverVersionCheckTimestamp

                        // Arguments are positional, so their order must match the insert query's
                        // columns.
                        landscapeQueries.insert(id, isNew, isNotified, likeStatus, isReloadPending, timestamp, portraitInfo, landscapeInfo, filesExpirationGmt, daysCounter, timestampCounter, trialTimestamp, serverJson, viewsJson, customJson, isRewardedTrial, openCounter, serverVersionCheckTimestamp)
                    }

                }
            }
        }
        // Started without waiting; the transaction's outcome is not checked here.
        task.start()

    }

    private fun readInfo(info: LandscapeInfo, n: Landscape) {
        info.isNew = n.is_new != 0L
        info.isNotified = n.is_notified != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromInt(n.like_status.toInt())
        info.isRedownloadPending = n.is_reload_pending != 0L
        info.trialDaysCounter = n.trial_days_counter.toInt()
        info.openCounter = n.open_counter.toInt()
        val timestampCounter = n.timestamp
        // A null timestamp column becomes 0.
        info.timestamp = if (timestampCounter != null) timestampCounter else 0L
        info.trialTimestamp = n.trial_timestamp
        info.serverVersionCheckTimestamp = n.server_version_check_timestamp
        info.isRewardedTrial = n.is_rewarded_trial != 0L
        val portraitInfo = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(n.portrait_info)
        // A null or unparseable orientation column leaves the info's existing value for that index
        // unchanged.
        if (portraitInfo != null) {
            info.setOrientationInfo(1, portraitInfo)
        }
        val landscapeInfo = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(n.landscape_info)
        if (landscapeInfo != null) {
            info.setOrientationInfo(2, landscapeInfo)
        }
        info.filesExpirationGmt = n.files_expiration_gmt
        info.serverInfo = ServerLandscapeInfo.fromJsonStringOrNull(n.server_json)
        val viewsJson = JsonHelper.parseJsonArray(n.views_json)
        if (viewsJson != null) {
            for (jsonElement in viewsJson) {
                // Views are matched by their "id"; a known view is updated in place, an unknown
                // one is created and added, and views absent from the JSON are kept.
                var view = info.findViewById(JsonHelper.getString(jsonElement, "id"))
                if (view == null) {
                    view = LandscapeViewInfo(info)
                    info.addView(view)
                }
                // Assumes every array element is a JSON object; any other element throws
                // ClassCastException.
                view.readJson(jsonElement as JsonObject)
            }
        }
        info.customJson = JsonHelper.parseJsonObjectNullable(n.custom_json)
    }

    fun readOptionsJson() {
        val optionsStore = OptionsStore.INSTANCE.options
        optionsStore.transaction {
            afterCommit { }
            afterRollback { }
            // Reads at most one row; a missing row gives a null optionsJson.
            val jsonMap = optionsStore.jsonMapQueries.getJsonMap("landscape").executeAsOneOrNull()
            optionsJson = JsonHelper.parseJsonObjectNullable(jsonMap?.json)
        }
    }

    fun removeLandscape(landscapeId: String) {
        val optionsStore = OptionsStore.INSTANCE.options
        // Deletes only the database row; the entry in LandscapeInfoCollection is not touched.
        optionsStore.serverQueries.deleteLandscape(landscapeId)
        p(LOG_TAG, "removeLandscape: $landscapeId removed")
    }

    fun start() {
        // Collection changes are persisted only after this subscription.
        LandscapeInfoCollection.onChange.add(onLandscapeCollectionChange)
    }

    class LoadTask(val repository: LandscapeRepository) : ScopedTask(Platform.getDispatcher()) {

        override fun doAfterFinish() {
            repository.loadTask = null
        }

        override fun doFinish(e: TaskEvent) {
            // require(false) throws IllegalArgumentException, so initComplete is reached only
            // after a successful run.
            if (!isSuccess) {
                require(false)
            }
            LandscapeInfoCollection.initComplete()
        }

        override fun doRun() {
            NativeLandscapeInfos.load()
            val loadStart = Platform.currentTimeMillis()
            val landscapeQueries = OptionsStore.INSTANCE.options.serverQueries
            var list = emptyList<Landscape>()
            try {
                list = landscapeQueries.getAll().executeAsList()
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            for (n in list) {
                val id = n.landscape_id;

                // A row whose id is already in the collection updates that info; otherwise a new
                // info is created and registered first.
                var info = LandscapeInfoCollection.getOrNull(id)
                if (info == null) {
                    info = LandscapeInfo(id)
                    LandscapeInfoCollection.put(info)
                }
                repository.readInfo(info, n)

            }

            try {
                // Failure to read the options JSON is reported and does not fail the load.
                repository.readOptionsJson()
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            val elapsed = Platform.currentTimeMillis() - loadStart
            p(LOG_TAG, "readFromDatabase: ${list.size} records in $elapsed ms")
        }
    }

    class WriteOptionsJsonTask(private val jsonText: String?) : ScopedTask(Platform.getDispatcher()) {
        override fun doRun() {
            val optionsStore = OptionsStore.INSTANCE.options
            optionsStore.transaction {
                afterCommit { }
                afterRollback { }
                // A null jsonText writes nothing, so any stored value stays as it was.
                if (jsonText != null) {
                    optionsStore.jsonMapQueries.insertJsonMap("landscape", jsonText)
                }
            }
        }
    }

    companion object {
        private val LOG_TAG = "LandscapeRepository"
    }

}
