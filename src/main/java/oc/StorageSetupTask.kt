package oc

import rs.core.task.Task2
import java.io.File
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Prepares the app's storage before the model loads: the folder of downloaded landscapes exists
 * once it has finished.
 */
class StorageSetupTask : Task2() {
    init {
        name = "StorageSetupTask"
    }

    override fun doStart() {
        File(LandscapeServer.cachePath).mkdirs()
        done()
    }
}
