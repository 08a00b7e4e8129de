/*
 * Loads the water layer's data as a composite task with one child, a ThreadSwitchTask. That child
 * builds a sub-task holding the normal and anim packs plus the foam, noise and ice images. When
 * the normal pack succeeds, a ripple is started on the layer's thread. When the whole task
 * finishes, the anim directory goes to the layer on success, and notifyLoaded is called either
 * way. Starting the task also enqueues it on the landscape loader through the layer's thread.
 */
package yf

import rs.core.event.Event
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import geometry.Platform
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.appdata.AppdataServer
import z9.AppdataPackTask

class WaterLayerLoadTask(val waterLayer: WaterLayer) : CompositeTask() {

    /**
     * Assigned only inside build(), so they are set only after the thread-switched builder has
     * run.
     */
    private lateinit var normalTask: AppdataPackTask
    private lateinit var animTask: AppdataPackTask

    private val waterUrl: String = AppdataServer.SERVER_URL + "/water"
    private val appdataDir: String = "appdata/water"

    override fun doInit() {

        add(
                ThreadSwitchTask(Platform.get(), object : TaskBuilder {
                    override fun build(): Task2 {
                        // Usage marks are refreshed when the sub-task is built, before any pack
                        // task is created.
                        markFilesUsed()
                        val subTask = CompositeTask()
                        subTask.setName("WaterLayerLoadTask.c")

                        normalTask = AppdataPackTask("normal", 0, waterUrl, appdataDir)
                        normalTask.setOnFinishCallbackFun(this@WaterLayerLoadTask::onNormalTaskFinish)


                        subTask.add(normalTask)
                        animTask = AppdataPackTask("anim", 0, waterUrl, appdataDir)
                        subTask.add(animTask)

                        // Each image is requested with a seven-day retention of 604,800,000 ms.
                        subTask.add(AppdataFileDownloadTask("water/foam_0.jpg", 1000L * 60 * 60 * 24 * 7))
                        subTask.add(AppdataFileDownloadTask("water/noise_0.jpg", 1000L * 60 * 60 * 24 * 7))
                        subTask.add(AppdataFileDownloadTask("water/ice_0.jpg", 1000L * 60 * 60 * 24 * 7))
                        return subTask
                    }
                })
        )
    }

    private fun markFilesUsed() {
        Platform.get().cleanup()
        val appdataRepo = YoModel.appdataRepo
        appdataRepo.markFileUsage("water/anim_0", 1000L * 60 * 60 * 24 * 7)
        appdataRepo.markFileUsage("water/normal_0", 1000L * 60 * 60 * 24 * 7)
    }

    /**
     * Once the normal maps are loaded, starts the ripple on the layer's thread.
     */
    private fun onNormalTaskFinish(e: Event) {
        // A failed normal pack starts no ripple. The ripple path joins the pack directory with the
        // settings' normals name.
        if (normalTask.isSuccess) {
            val plat = waterLayer.threadController
            plat.post {
                waterLayer.startRipple(
                    WaterLayer.RippleKind.RIPPLE,
                    normalTask.dir.getPath() + "/" + waterLayer.settings.normals
                )
            }
        }
    }

    override fun doStart() {
        super.doStart()
        waterLayer.threadController.post { waterLayer.landscape.loader.enqueue(this) }
    }

    override fun doFinish(e: TaskEvent) {
        if (this.isSuccess) {
            waterLayer.setAnimDir(animTask.dir.getPath())
        }
        // Also runs on failure, so the layer learns that loading ended whatever the outcome.
        waterLayer.notifyLoaded()
        super.doFinish(e)
    }
}
