package app.forecast

import app.download.NetworkMonitor
import app.json.upload.JsonDownloadTask
import app.time.TimeUtils
import cache.WeatherRecord
import rs.core.RsError
import rs.core.log
import rs.core.task.ChildWrapperTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController
import java.net.UnknownHostException

/**
 * Downloads the weather of a request from the weather server, reads it into a record and puts the
 * record into the cache. A failed download puts the error into the cache record (keeping the last
 * good answer), so the updaters can back off. Unless forced, a record that is still fresh (of the
 * request's provider and station) is not downloaded again.
 */
class WeatherLoadTask(val request: WeatherLoadRequest) : Task2() {
    private var background = false
    private var download: JsonDownloadTask? = null
    /** The place that the request stands for when the task starts ("#home" resolved once): its weather is loaded and stored, though the home moves meanwhile. */
    lateinit var resolvedId: String
        private set

    init {
        name = "WeatherLoadTask, " + request
    }

    fun setThread(thread: ThreadController) {
        threadController = thread
    }

    fun setSettings(thread: ThreadController) = setThread(thread)

    fun setBackground(value: Boolean) {
        background = value
    }

    fun setForeground(value: Boolean) {
        background = !value
    }

    override fun doStart() {
        resolvedId = request.resolvedId
        TaskFactory.onTaskStart(this)
        val cached = TaskFactory.cache.find(resolvedId + "/" + request.requestId)
        val fresh = cached != null && cached.isUpdated && cached.providerId == request.getCacheProviderId() &&
            cached.stationId == request.stationId && (request.age < 0 || TimeUtils.nowGmt() - cached.timestamp < request.age)
        if (fresh && !request.isForced && !request.forceUpdate && !request.manual) {
            done()
            return
        }
        val task = JsonDownloadTask(TaskFactory.buildUrl(request, resolvedId))
        task.manual = request.manual
        download = task
        task.onFinishCallbackFun = { onDownloadFinish(task, cached) }
        task.start()
    }

    private fun onDownloadFinish(task: JsonDownloadTask, cached: WeatherRecord?) {
        download = null
        if (isCancelled) return
        val record = WeatherRecord(resolvedId, request.requestId, request.getCacheProviderId())
        record.stationId = request.stationId
        record.timestamp = TimeUtils.nowGmt()
        val json = task.jsonObject
        var error = task.error
        if (error == null && json == null) error = RsError("loadError", "No weather in the answer")
        if (error == null) {
            record.readJson(json)
            record.providerId = request.getCacheProviderId()
        } else {
            if (cached != null && cached.json != null) record.readJson(cached.json)
            record.providerId = request.getCacheProviderId()
            record.error = classify(error)
            record.weather.setError(record.error)
        }
        TaskFactory.cache.put(record)
        log("WeatherLoadTask, record put, " + record)
        if (record.error != null) errorFinish(record.error) else done()
    }

    /** Gives the error the id that tells the updater how to retry. */
    private fun classify(error: RsError): RsError {
        if (!NetworkMonitor.isOnline()) return RsError("noConnection", "No connection")
        if (error.cause is UnknownHostException) return RsError(UnknownHostException::class.java.name, error.message)
        return error
    }

    override fun doCancel() {
        download?.cancel()
    }

    override fun doFinish(e: TaskEvent) {
        TaskFactory.onTaskFinish(this)
    }

    companion object {
        fun newTaskEvent(task: Task2) = ChildWrapperTask(task)
    }
}
