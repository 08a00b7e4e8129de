package cache

import app.forecast.TaskFactory
import app.forecast.WeatherLoadRequest
import rs.core.task.Task2
import rs.core.thread.ThreadController

/** Reads the cached record of a request, on the thread it is given; [record] is null if none. */
class RefreshTask(val request: WeatherLoadRequest) : Task2() {
    var record: WeatherRecord? = null
        private set

    fun setThread(thread: ThreadController) {
        threadController = thread
    }

    fun setSettings(thread: ThreadController) = setThread(thread)

    override fun doStart() {
        record = TaskFactory.cache.find(request.cacheKey)
        done()
    }
}
