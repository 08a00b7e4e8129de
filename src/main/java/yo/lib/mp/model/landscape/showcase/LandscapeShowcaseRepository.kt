/*
 * Keeps the in-memory showcase model in step with the showcase and landscape-group tables. Reads
 * run as a ReadTask that queries on a background scope and applies the rows to showcaseModel on
 * the main thread. Writes capture the model on the UI thread and then replace the stored rows in
 * one transaction. The load task and the read task are each tracked in a field that is set on
 * start and cleared in the finish handler before the matching signal fires, so at most one of each
 * runs at a time. Entry points assert the UI thread, except deleteShowcaseRecords, which requires
 * a background thread.
 */
package yo.lib.mp.model.landscape.showcase

import app.db.LandscapeGroup
import app.db.Landscape_showcase as LandscapeShowcase
import app.json.upload.JsonHelper
import app.options.OptionsStore
import app.reporting.Crashlytics
import geometry.Platform
import app.time.TimeUtils
import kotlinx.serialization.SerializationException
import bootstrap.Bootstrap
import rs.core.p
import rs.core.severe
import rs.core.task.ScopedTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LoadShowcaseTask

class LandscapeShowcaseRepository {
    /**
     * Non-null from requestLoadShowcaseTask until onLoadTaskFinished runs; isShowcaseLoading
     * reports this.
     */
    private var loadShowcaseTask: LoadShowcaseTask? = null
    /**
     * Non-null while a read is in flight; used to drop repeated readShowcaseDatabase calls.
     */
    private var readShowcaseTask: ReadTask? = null
    @JvmField
    val onReadShowcaseFinished = rs.core.event.EventSignal<rs.core.task.Task2>()
    @JvmField
    val onShowcaseLoadFinished: rs.core.event.EventSignal<Task2> = rs.core.event.EventSignal<Task2>()
    /**
     * Replaced rather than mutated when stored JSON fails to parse in ReadTask.
     */
    var showcaseModel: ShowcaseModel = ShowcaseModel()
        private set

    /**
     * One finish handler serves every load task; the field is cleared before the signal fires, so
     * a listener of onShowcaseLoadFinished can start a new load at once.
     */
    private val onLoadTaskFinished = object : Task2.FinishCallback {
        override fun onFinish(ev: TaskEvent) {
            p("LandscapeShowcaseRepository::LoadShowcaseTask: finished")
            loadShowcaseTask = null
            onShowcaseLoadFinished.fire(ev.task)
        }
    }

    /**
     * Holds the repository so that the main-thread step can replace host.showcaseModel.
     */
    private class ReadTask(val host: LandscapeShowcaseRepository) : ScopedTask(Platform.scope()) {

        override fun doRun() {
            p("LandscapeShowcaseRepository::ReadTask", "doRun")
            var showcaseEntity: LandscapeShowcase? = null
            var groupEntities: List<LandscapeGroup>? = null
            // Query failures are reported here; both entities stay null and the main-thread
            // step leaves the current model untouched.
            OptionsStore.INSTANCE.options.transaction {
                try {
                    val showcases = OptionsStore.INSTANCE.options.landscapeQueries.getAll().executeAsList()
                    // Only the first showcase row is used, and groups are fetched only when a
                    // showcase exists, so groupEntities is non-null whenever showcaseEntity is.
                    if (showcases.isNotEmpty()) {
                        showcaseEntity = showcases[0]
                        groupEntities = OptionsStore.INSTANCE.options.landscapeGroupQueries.getAllLandscapeGroups().executeAsList()
                    }
                } catch (e: Exception) {
                    Crashlytics.recordException(e)
                    severe(e)
                }
            }
            // The rows are applied on the main thread, so showcaseModel is touched only from the
            // UI thread, matching the assertions in the other methods.
            Platform.mainThread().post {
                if (showcaseEntity != null) {
                    try {
                        host.showcaseModel.read(
                            checkNotNull(showcaseEntity),
                            checkNotNull(groupEntities)
                        )
                    } catch (e: SerializationException) {
                        Crashlytics.recordException(e)
                        severe(e)
                        p("LandscapeShowcaseRepository", "doRun: resetting current model")
                        host.showcaseModel = ShowcaseModel()
                    }
                }
            }
        }
    }

    fun deleteShowcaseRecords() {
        p("LandscapeShowcaseRepository", "deleteShowcaseRecords")
        Bootstrap.assertBackgroundThread()
        // Both tables are cleared inside one transaction so that they are removed together.
        OptionsStore.INSTANCE.options.transaction {
            OptionsStore.INSTANCE.options.landscapeGroupQueries.deleteAllLandscapeGroups()
            OptionsStore.INSTANCE.options.landscapeQueries.deleteShowcase()
        }
    }

    /**
     * True from requestLoadShowcaseTask until the load task's finish callback runs.
     */
    fun isShowcaseLoading(): Boolean {
        Bootstrap.assertUiThread()
        return loadShowcaseTask != null
    }

    fun readShowcaseDatabase() {
        Bootstrap.assertUiThread()
        // A second call while a read is in flight is ignored; both callers see the single
        // onReadShowcaseFinished fire.
        if (readShowcaseTask != null) {
            p("LandscapeShowcaseRepository", "readShowcaseDatabase: already running ...")
            return
        }
        val task = ReadTask(this)
        readShowcaseTask = task
        // The field is cleared before firing so that listeners may start another read.
        task.onFinishSignal.listen {
            p("LandscapeShowcaseRepository::ReadTask", "finished")
            readShowcaseTask = null
            onReadShowcaseFinished.fire(task)
        }
        task.start()
    }

    fun requestLoadShowcaseTask() {
        requestLoadShowcaseTask(false)
    }

    fun writeAsync() {
        Bootstrap.assertUiThread()
        // check throws IllegalStateException with this message when the model has no groups, so no
        // task is started.
        check(showcaseModel.groups.isNotEmpty()) { "Showcase with NO groups is going to be saved" }
        if (showcaseModel.groups.isEmpty()) {
            Crashlytics.recordException(IllegalStateException("Showcase with NO groups is going to be saved"))
        }
        val task = WriteTask()
        task.start()
    }

    /**
     * An inner class, so it reads the repository's showcaseModel. Its properties and init run when
     * writeAsync constructs it on the UI thread, so the rows written reflect the model at that
     * moment even if it changes before doRun.
     */
    inner class WriteTask : ScopedTask(Platform.scope()) {
        private val showcaseEntity = LandscapeShowcase(
            showcaseModel.id,
            checkNotNull(TimeUtils.formatTimestamp(showcaseModel.timestamp)),
            showcaseModel.groupCount.toLong(),
            0,
            showcaseModel.versionCheckTimestamp,
            showcaseModel.serverJsonString
        )
        private val groupEntities = ArrayList<LandscapeGroup>()

        init {
            for (localModel in showcaseModel.groups) {
                // Each group's local flags are stored as serialized JSON, the form that
                // GroupModel.read parses back.
                val localJson = JsonHelper.serializeElement(localModel.localModel.toJson())
                val entity = LandscapeGroup(
                    0,
                    localModel.groupId, showcaseModel.id,
                    "",
                    localJson
                )
                groupEntities.add(entity)
            }
        }

        /**
         * Deletes and then reinserts inside one transaction, so the stored showcase is replaced as
         * a whole rather than merged with the old rows.
         */
        override fun doRun() {
            OptionsStore.INSTANCE.options.transaction {
                val showcaseQueries = OptionsStore.INSTANCE.options.landscapeQueries
                val groupQueries = OptionsStore.INSTANCE.options.landscapeGroupQueries
                showcaseQueries.deleteShowcase()
                groupQueries.deleteAllLandscapeGroups()
                showcaseQueries.insert(
                    showcaseEntity.id,
                    showcaseEntity.timestamp,
                    showcaseEntity.group_count,
                    0L,
                    showcaseEntity.version_check_timestamp,
                    showcaseEntity.server_json
                )
                // Every group row carries the showcase id captured at construction.
                for (entity in groupEntities) {
                    groupQueries.insertLandscapeGroup(
                        entity.groupId,
                        entity.showcaseId,
                        "",
                        entity.localJson
                    )
                }
            }
        }
    }

    /**
     * Stores one group's local flags without rewriting the showcase row.
     */
    fun writeGroupAsync(group: GroupModel) {
        Bootstrap.assertUiThread()
        val showcaseId = showcaseModel.id
        val groupId = group.groupId
        val localJson = JsonHelper.serializeElement(group.localModel.toJson())
        val task = object : ScopedTask(Platform.scope()) {
            // showcaseModel.id and the group are read when the task is created on the UI thread,
            // so a showcase replaced later does not change what is stored.
            override fun doRun() {
                p("LandscapeShowcaseRepository", "writeGroupAsync: doRun")
                OptionsStore.INSTANCE.options.landscapeGroupQueries.insertLandscapeGroup(
                    groupId,
                    showcaseId,
                    "",
                    localJson
                )
            }
        }
        task.start()
    }

    /**
     * Starts a background load unless one is already pending; forceVersionCheck is handed to the
     * task.
     */
    fun requestLoadShowcaseTask(forceVersionCheck: Boolean) {
        Bootstrap.assertUiThread()
        p("LandscapeShowcaseRepository", "requestShowcaseTask(): forceVersionCheck=$forceVersionCheck")
        // A tracked task must still be running, or check throws IllegalStateException. When it is
        // running, the call returns and its forceVersionCheck is not applied.
        if (loadShowcaseTask != null) {
            check(loadShowcaseTask?.isRunning == true) { "RequestShowcaseTask is not running unexpectedly" }
            return
        }
        val loadShowcaseTask = LoadShowcaseTask(this)
        loadShowcaseTask.forceVersionCheck = forceVersionCheck
        this.loadShowcaseTask = loadShowcaseTask
        loadShowcaseTask.onFinishCallback = onLoadTaskFinished
        loadShowcaseTask.start()
    }

    companion object {
        private const val LOG_TAG = "LandscapeShowcaseRepository"
    }
}
