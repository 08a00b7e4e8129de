/*
 * Resolves a landscape id to a registered builder, falling back to the default id when none is
 * found. It then syncs the landscape info, builds the landscape once that sync succeeds, attaches
 * it to the context and runs its load task as a child. doInit only queues the sync, and the finish
 * listener does the building. doFinish logs the load time, and disposes the landscape if the task
 * was cancelled after it was attached.
 */
package app.landscape.download

import yo.lib.mp.gl.landscape.context.AppContext
import geometry.Platform
import rs.core.log
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: AppContext, landscapeId: String) : LandscapeTask(context, landscapeId) {
    private var loaded = false
    private lateinit var glInfo: LandscapeInfo

    init {
        name = "LandscapeClassLoadTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        super.doInit()
        val landscapeBuilderRegistry = context.landscapeBuilderRegistry
        var factory = landscapeBuilderRegistry.getBuilder(landscapeId)
        if (factory == null) {
            // Falls back to the default landscape
            severe("landscape not found, id=$landscapeId")
            // Reassigning landscapeId means glInfo and later messages use the default id rather
            // than the missing one.
            landscapeId = YoModel.landscapeManager.defaultLandscapeId
            factory = landscapeBuilderRegistry.getBuilder(landscapeId)
            if (factory == null) {
                throw IllegalStateException("landscape not found landscapeId=$landscapeId, defaultLandscapeId=${YoModel.landscapeManager.defaultLandscapeId}")
            }
        }
        glInfo = LandscapeInfo(landscapeId)
        val task = glInfo.syncToMainInfo()
        // The listener runs after the sync. If the sync failed, nothing is built and loaded stays
        // false.
        task.onFinishCallback = LandscapeLoadFinishListener(task, factory)
        add(task, false)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (loaded) {
            val info = checkNotNull(landscape.landscapeInfo)
            val time = (Platform.currentTimeMs - startMs).toFloat() / 1000f
            log("\"${info.manifest.name}\" landscape load time: $time sec")
        }
        // Only an attached landscape needs disposing. A cancel that comes before attachment leaves
        // nothing to free here.
        if (isCancelled && loaded) {
            landscape.dispose()
        }
    }

    private inner class LandscapeLoadFinishListener(
        private val loadTask: Task,
        private val factory: () -> Landscape
    ) : Task.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            if (!loadTask.isSuccess) return
            landscape = factory.invoke()
            // The builder may return an already disposed landscape, and then nothing is attached.
            if (landscape.isDisposed) return
            val stage = context.stage
            // If the stage was disposed while syncing, the freshly built landscape is disposed
            // rather than attached.
            if (stage.isDisposed) {
                landscape.dispose()
                return
            }
            check(glInfo.views.isNotEmpty())

            landscape.attach(context, glInfo)
            loaded = true
            add(landscape.loadTask, false)
        }
    }
}
