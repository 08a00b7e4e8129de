/*
 * Uploads json to url as a text body and turns the reply into result, chaining child tasks of this
 * composite through their finish signals. doInit either starts JsonSerializeTask or, when json is
 * null, sends an empty payload directly. handleSerialized stores the serialized text in payload
 * and calls load, and a successful request leads to a JsonParseTask. handleParsed then checks an
 * object reply with ApiCallTask.validate before setting result. A failed step adds no next task,
 * and load needs payload to be set first.
 */
package app.json.upload

import app.download.HttpTaskFactory
import app.download.TextBodyRequest
import bootstrap.Bootstrap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.localization.Localizer
import rs.core.RsError
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.RunTask
import rs.core.task.TaskEvent

class JsonUploadTask(private val url: String, val json: JsonElement? = null) : CompositeTask() {
    /**
     * Stays null until a reply parses and passes validation; a validation failure finishes the
     * upload with that error and leaves it null.
     */
    var result: JsonElement? = null
        private  set
    private var headers: Map<String, String> = mapOf()
    private var manual = false

    init {
        name = "JsonUploadTask, url=$url"
    }

    private fun handleParsed(task: JsonParseTask, upload: JsonUploadTask, event: TaskEvent) {
        if (task.output is JsonObject) {
            // Only object replies are validated, and an array or primitive reply is stored as it
            // is. A non-null value from validate goes to errorFinish and result is not set.
            ApiCallTask.validate(task.output as JsonObject)?.let { upload.errorFinish(it) ; return }
        }

        upload.result = task.output
    }

    private fun handleUploaded(request: TextBodyRequest, upload: JsonUploadTask, event: TaskEvent) {
        if (request.isSuccess)
            upload.startParse(request.encoding)
    }

    private fun startParse(text: String?) {
        if (text == null)
            return

        val task = JsonParseTask(text)
        task.onFinishSignal.addListener { handleParsed(task, this, it as TaskEvent) }
        add(task)
    }

    private fun startSerialize() {
        val task = JsonSerializeTask()
        task.onFinishSignal.addListener { handleSerialized(task, this, it as TaskEvent) }
        add(task)
    }

    private fun handleSerialized(task: JsonSerializeTask, upload: JsonUploadTask, event: TaskEvent): Unit {
        if (task.error == null) {
            // If serialization failed, payload stays null and no request is added.
            upload.payload = task.output
            upload.load(upload.manual)
        }
    }

    private fun load(manual: Boolean) {
        p("$name, load: manual=$manual")
        // checkNotNull requires payload, which both doInit paths set before load runs.
        val request = HttpTaskFactory.createTextBodyTask(url, checkNotNull(payload))
        request.manual = manual
        request.debugInfo = "JsonUploadTask.name=$name"
        request.ownerConstructionStack = constructionStack
        request.userCanRetryAfterError = userCanRetryAfterError
        // headers is read when load builds the request, so setHeaders must be called before that
        // to take effect.
        request.requestHeaders = headers
        request.onFinishSignal.addSingleListener { handleUploaded(request, this, it as TaskEvent) }
        add(request)
    }

    private var payload: String? = null

    fun setHeaders(value: Map<String, String>) {
        headers = value
    }


    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        p("$name , doFinish: success=$isSuccess")
    }

    override fun doInit() {
        Bootstrap.ensure()
        if (json == null) {
            // With no body to serialize, an empty string is sent as the payload.
            payload = ""
            load(manual)
            return
        }

        startSerialize()
    }

    inner class JsonSerializeTask : RunTask() {
        override var output: String = ""

        override fun doRun() {
            p("$name, serializing json")
            try {
                // doInit starts this task only when json is non-null, so the null branch of
                // serializeElement is not reached here.
                output = JsonHelper.serializeElement(json)
            } catch (err: Exception) {
                errorFinish(RsError("loadError", Localizer.translate("Error"), err.message))
            }
        }
    }

    class JsonParseTask(private val text: String) : RunTask() {
        override var output: JsonElement? = null

        override fun doRun() {
            try {
                // A parse failure finishes this task with a loadError and leaves output null.
                output = JsonHelper.parseElement(text)
            } catch (err: Exception) {
                errorFinish(RsError("loadError", Localizer.translate("Error"), err.message))
            }
        }
    }


}
