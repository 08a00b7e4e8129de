package rs.core.json

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.file.FileReadTask

/**
 * Reads a JSON object from a file or an asset; text that is not a JSON object ends the task with
 * "loadError".
 */
open class JsonDiskLoadTask(path: String) : FileReadTask(path) {
    private var json: JsonObject? = null

    fun getJson(): JsonObject? = json

    override fun onText(text: String) {
        json = try {
            JsonHelper.parseJsonObject(text)
        } catch (e: IllegalArgumentException) {
            errorFinish(RsError("loadError", e, "Not a json object, path=$path"))
            null
        }
    }
}
