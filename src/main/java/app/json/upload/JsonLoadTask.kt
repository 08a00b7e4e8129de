package app.json.upload

import kotlinx.serialization.json.JsonObject
import rs.core.event.EventSignal
import rs.core.json.JsonDiskLoadTask
import rs.core.task.TaskEvent

/**
 * Reads a JSON object from a file; once read, it is announced through onJsonLoaded on the task's
 * thread.
 */
class JsonLoadTask(path: String) : JsonDiskLoadTask(path) {
    private val onJsonLoaded = EventSignal<JsonObject>()

    fun onJsonLoaded(): EventSignal<JsonObject> = onJsonLoaded

    override fun doFinish(e: TaskEvent) {
        val json = getJson()
        if (isSuccess && json != null) onJsonLoaded.dispatch(json)
    }
}
