package yo.lib.mp.model.appdata

import app.options.OptionsStore
import app.time.TimeUtils
import geometry.Platform
import rs.core.task.ScopedTask

/**
 * Remembers until when each appdata file or pack is kept: a use keeps it [markFileUsage]'s age
 * longer. The dates are in the app database (appdata_files).
 */
class AppdataRepository {
    fun markFileUsage(path: String, maxAgeMs: Long) {
        val expiration = checkNotNull(TimeUtils.formatTimestamp(TimeUtils.now() + maxAgeMs))
        object : ScopedTask(Platform.getThreadController()) {
            override fun doRun() {
                OptionsStore.INSTANCE.options.settingsQueries.insert(path, expiration)
            }
        }.start()
    }
}
