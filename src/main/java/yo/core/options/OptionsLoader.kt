/*
 * Loads the options file as a task. doInit picks the file and adds a JSON load task; when that
 * task reports loaded JSON, the JSON is fed into the options tree and the onLoaded hook is called.
 * When the composite task finishes, successful or not, the options manager is marked loaded,
 * validated and opened for changes, and a failure is reported to crash reporting. Afterwards the
 * manager drops its reference to the loader.
 */
package yo.core.options

import app.json.upload.JsonLoadTask
import app.reporting.Crashlytics as CrashReporter
import components.AppComponents
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventListener
import rs.core.file.FileHandle
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

open class OptionsLoader : CompositeTask() {
    private lateinit var jsonLoadTask: JsonLoadTask
    private val loadListener = object : EventListener<JsonObject> {
        override fun onEvent(e: JsonObject) {
            AppComponents.options().applyJson(e)
            onLoaded()
        }
    }

    protected open fun onLoaded() {}

    override fun doInit() {
        val task = JsonLoadTask(resolveFile(optionsManager))
        task.setAllowMissing(true)
        task.onJsonLoaded().subscribe(loadListener)
        jsonLoadTask = task
        add(task)
    }

    override fun doFinish(e: TaskEvent) {
        // Set first because onValidate, which scheduleValidation may run, throws while the loaded
        // flag is false.
        optionsManager.isLoaded = true
        optionsManager.scheduleValidation()
        optionsManager.allowModification()
        optionsManager.markDirty()
        if (!isSuccess) {
            val reporter = CrashReporter
            reporter.setStringKey("error", error.toString())
            reporter.recordException(IllegalStateException("Options read, error"))
        }
    }

    override fun doAfterFinish() {
        optionsManager.loader = null
    }

    private val optionsManager: OptionsManager
        get() = AppComponents.options()

    /**
     * Only usable after doInit, since jsonLoadTask is a lateinit property.
     */
    val loadedJson: JsonObject?
        get() = jsonLoadTask.getJson()

    companion object OptionsPathResolver {

        /**
         * Путь к файлу настроек; если файла нет, используется файл с суффиксом .oldFile
         */
        private fun resolveFile(optionsManager: OptionsManager): String {
            var path = optionsManager.getOptionsPath()
            // In test mode the path is replaced by a fixed relative name, and no fallback file is
            // tried.
            if (OptionsManager.testMode) {
                path = "test_options.js"
            } else {
                val pathOptions = optionsManager.getOptionsPath()
                var optionsFileHandle: FileHandle = FileHandle(pathOptions)
                // For example, if options.json is absent and options.json.oldFile exists, the old
                // file is loaded. If neither exists, the original path is kept.
                if (!optionsFileHandle.exists()) {
                    val oldFile = FileHandle("$pathOptions.oldFile")
                    if (oldFile.exists()) optionsFileHandle = oldFile
                    path = optionsFileHandle.getPath()
                }
            }
            return path
        }
    }
}
