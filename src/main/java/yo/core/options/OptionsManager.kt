package yo.core.options

import app.json.upload.JsonFileTask
import geometry.Platform
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventListener
import rs.core.event.EventQueue
import rs.core.event.EventSignal
import rs.core.file.AppDirectories
import rs.core.log
import rs.core.task.TaskEvent
import rs.core.thread.DeferredAction

/**
 * Загружает, проверяет и сохраняет настройки в options.json
 */
class OptionsManager {
    /**
     * Dispatched after each validation pass, once pending events are processed and a save is
     * started.
     */
    @JvmField
    var onChange = EventSignal()
    @JvmField
    var onSaveStarted = EventSignal()
    private var eventQueue = EventQueue()
    private var loaded = false
    private var saveTask: OptionsSaveTask? = null
    private var saveRequested = false
    private var modificationAllowed = false
    private var dirty = false
    private val optionsPath = AppDirectories.getDataPath() + "/options.json"
    @JvmField
    var loader: OptionsLoader? = OptionsLoader()
    private val validator: DeferredAction
    /**
     * Runs deferred on the main thread; fails if called before loading finishes so defaults are
     * never written over the file.
     */
    private fun onValidate() {
        Platform.mainThread().checkThread()
        if (!loaded) throw IllegalStateException("Options are not loaded yet")
        eventQueue.process()
        save()
        onChange.dispatch(null)
    }

    fun flush() {
        // Throws until the loader has finished, so changes made during startup cannot trigger a
        // save too early.
        if (!modificationAllowed) throw IllegalStateException("Options modification is not allowed yet")
        Platform.mainThread().checkThread()
        validator.invalidate()
    }

    companion object OptionsAccessor {
        val rootGroup: OptionGroup

        @JvmField
        var testMode = false

        /**
         * Group order decides the order of reading and writing; new groups must be attached here
         * to be persisted.
         */
        init {
            rootGroup = RootOptionGroup
            rootGroup.addChild(WeatherOptions)
            rootGroup.addChild(UnitSystemOptions)
            rootGroup.addChild(DebugOptions2)
        }

        /** The root group, for the model to attach its own groups to. */
        fun create(): OptionGroup = rootGroup
    }

    /** Validates now if a change is pending: listeners hear of it and the save starts. */
    fun apply() {
        validator.validate()
    }

    fun scheduleValidation(): OptionsManager {
        validator.validate()
        return this
    }

    private val saveListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            onSaveFinished(value)
        }

        // Only one save runs at a time; a request made during a save is folded into a single
        // follow-up save with a fresh snapshot.
        fun onSaveFinished(value: TaskEvent) {
            saveTask?.onFinishSignal?.remove(this)
            saveTask = null
            if (!saveRequested) return
            saveRequested = false
            saveTask = OptionsSaveTask(this@OptionsManager.toJson()).apply {
                onFinishSignal.add(this@OptionsManager.saveListener)
                start()
            }
            log("Options, save finish")
        }
    }

    fun save() {
        log("Options.save()")
        Platform.mainThread().checkThread()
        // A write already in progress means the latest state would be lost, so the request is
        // queued instead.
        if (saveTask != null) {
            log("Options.save(), Attempt to save while saving")
            saveRequested = true
            return
        }
        val task = OptionsSaveTask(toJson())
        saveTask = task
        task.onFinishSignal.add(saveListener)
        task.start()
    }

    fun markDirty() {
        dirty = true
    }

    fun allowModification() {
        modificationAllowed = true
    }

    fun getOptionsPath(): String {
        return optionsPath
    }

    var isLoaded: Boolean
        get() = loaded
        set(value) {
            loaded = value
        }

    fun applyJson(json: JsonObject?) {
        rootGroup.readJson(json)
    }

    fun toJson(): JsonObject {
        val items = HashMap<String, JsonElement>()
        rootGroup.writeJson(items)
        return JsonObject(items)
    }

    init {
        log("Options, path=$optionsPath")
        validator = DeferredAction(::onValidate, "Options.validate")
    }

    /**
     * Writes a snapshot taken on the main thread to options.json and fires onSaveStarted when the
     * write begins.
     */
    private inner class OptionsSaveTask(json: JsonObject) : JsonFileTask(getOptionsPath(), json) {

        override fun doStart() {
            super.doStart()
            TaskEvent(TaskEvent.getStartType()).apply {
                target = this@OptionsSaveTask
                onSaveStarted.dispatch(this)
            }
        }
    }
}
