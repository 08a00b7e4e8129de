package oc

import app.options.OptionsStore
import app.time.TimeUtils
import geometry.Platform
import rs.core.file.AppDirectories
import rs.core.log
import rs.core.task.ScopedTask
import java.io.File
import yo.host.worker.WeatherCachePurgeWorker

/**
 * Frees the app's storage: it has the weather cache purged in the background, and [purge] deletes
 * the appdata files and packs whose keep-until date has passed.
 */
class FilesPurgeController {
    init {
        WeatherCachePurgeWorker.enqueue(AppHost.context)
    }

    fun purge() {
        object : ScopedTask(Platform.getThreadController()) {
            override fun doRun() {
                purgeExpiredAppdata()
            }
        }.start()
    }

    private fun purgeExpiredAppdata() {
        val queries = OptionsStore.INSTANCE.options.settingsQueries
        val now = TimeUtils.now()
        for (row in queries.getAll().executeAsList()) {
            val expiration = TimeUtils.parseTimestamp(row.expiration_gmt)
            if (TimeUtils.isUnset(expiration) || expiration > now) continue
            log("FilesPurgeController, purging ${row.file_path}")
            File(AppDirectories.getRootPath() + "/appdata/" + row.file_path).deleteRecursively()
            queries.delete(row.file_path)
        }
    }
}
