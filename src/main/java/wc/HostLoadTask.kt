package wc

import oc.AppHost
import rs.core.task.CompositeTask
import rs.core.task.Task2
import yo.lib.mp.model.YoModel

/**
 * Loads the host once: it hands the host its model, then sets up storage and loads the app model
 * (locations, landscapes, locale, options, remote config), one after the other.
 */
class HostLoadTask : CompositeTask() {
    init {
        name = "HostLoadTask"
    }

    override fun doInit() {
        AppHost.init(HostModel())
        val storageSetupTask = cc.AppComponents.getOptions()?.storageSetupTask as Task2?
        if (storageSetupTask != null && !storageSetupTask.isStarted) {
            add(storageSetupTask, false, SUCCESSIVE)
        }
        addOrNot(YoModel.loadTask, false, SUCCESSIVE)
    }
}
