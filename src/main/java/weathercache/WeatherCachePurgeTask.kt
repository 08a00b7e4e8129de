package weathercache

import app.forecast.TaskFactory
import geometry.Platform
import rs.core.log
import rs.core.task.ScopedTask

/**
 * Drops the weather records downloaded more than [MAX_AGE_MS] ago from the weather cache and the
 * database, off the main thread.
 */
class WeatherCachePurgeTask : ScopedTask(Platform.getThreadController()) {
    override fun doRun() {
        val count = TaskFactory.cache.purge(MAX_AGE_MS)
        log("WeatherCachePurgeTask, purged $count records")
    }

    companion object {
        /** Older weather says nothing about now, nor about the days the forecast covers. */
        const val MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L
    }
}
