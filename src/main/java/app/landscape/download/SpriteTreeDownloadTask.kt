/*
 * Downloads a landscape sprite-tree zip and loads it into a sprite tree for the landscape's
 * renderer. The outer task runs a LoadTask through a ThreadSwitchTask on
 * Platform.threadController. LoadTask waits for any running purge, then runs an
 * AppdataLandscapeTask for the png and bin files. Its zip listener then switches to the renderer's
 * thread to run a SpriteTreeDiskLoadTask. On success, LoadTask copies that task's sprite tree into
 * spriteTree. A retry builds a fresh LoadTask, optionally forcing a reload, and debug builds track
 * pending tasks by zip url.
 */
package app.landscape.download

import app.reporting.Crashlytics
import geometry.DebugFlags
import geometry.Platform
import rs.core.RsError
import rs.core.event.EventSignal
import rs.core.file.AppDirectories
import rs.core.file.FileHandle
import rs.core.file.PurgeManager
import rs.core.formatStackTrace
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeTask

class SpriteTreeDownloadTask(val landscape: Landscape, val fileName: String, private val zipIndex: Int, dirUrl: String, dirPath: String) :
    SpriteTreeTask(landscape.renderer) {
    /**
     * Read when the disk load task is built, so a change made before the zip finishes still takes
     * effect.
     */
    var step: Int = 2
    @JvmField
    var onStateChanged = EventSignal()
    // Appended to the zip url as a query when not zero
    var cacheVersion: Int = 0
    private var mainThreadTask: ThreadSwitchTask? = null
    /**
     * Computed on first access, so cacheVersion must be set before doInit or toString first reads
     * zipUrl. For example, dirUrl "d", fileName "t", zipIndex 1 and cacheVersion 3 give
     * "d/t_1.zip?3".
     */
    private val zipUrlLazy by lazy { buildZipUrl(dirUrl) }
    private val zipUrl: String get() = zipUrlLazy
    private val zipFile = FileHandle(AppDirectories.primaryDir, dirPath)
    private var cacheZipFile = AppDirectories.secondaryDir?.let { FileHandle(it, dirPath)}
    private var creationStack: RuntimeException? = null
    private var landscapeName: String? = null

    init {
        // Construction must happen on the renderer's thread.
        renderer.threadController.checkThread()
        if (DebugFlags.debug) {
            creationStack = RuntimeException()
            landscapeName = checkNotNull(renderer.stage).name
        }
        userCanRetryAfterError = true
    }

    override fun doInit() {
        name = "SpriteTreeDownloadTask(), $zipUrl"
        val stage = checkNotNull(renderer.stage)
        if (DebugFlags.debug) {
            creationStack = RuntimeException()
            landscapeName = stage.name
            // Reports a second download of the same zip for the same renderer
            val pending = pendingTasks[zipUrl]
            // Renderers are compared by hashCode. The report describes the earlier task, and this
            // task still replaces it in the map.
            if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
                val forwarder = Crashlytics
                forwarder.setStringKey("stageName", landscapeName)
                forwarder.setStringKey("zipUrl", zipUrl)
                forwarder.setBoolKey("pending.finished", pending.isFinished)
                forwarder.setBoolKey("pending.cancelled()", pending.isCancelled)
                forwarder.setStringKey("pending.error", "" + pending.error)
                forwarder.setIntKey("renderer.hash", renderer.hashCode())
                forwarder.setIntKey("pending.renderer.hash", pending.renderer.hashCode())
                (pending.creationStack)?.let {
                    forwarder.setStringKey("pending.stack", formatStackTrace(it, true))
                }
                forwarder.recordException(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
            }

            pendingTasks[zipUrl] = this
        }
        val loadTask = ThreadSwitchTask(Platform.threadController, LoadTaskFactory()).apply {
            name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=$zipUrl"
            onFinishCallback = Task2.FinishCallback { event ->
                if (!this@SpriteTreeDownloadTask.isCancelled && isCancelled) {
                    this@SpriteTreeDownloadTask.cancel()
                }
            }
        }
        add(loadTask)
        mainThreadTask = loadTask
    }


    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.debug) {
            // Only debug builds add entries, so removal is limited to them as well.
            pendingTasks.remove(zipUrl)
        }
        // A cancel of this task also stops a main-thread task that is still running.
        if (isCancelled) {
            (mainThreadTask)?.let {
                if (it.isRunning) {
                    log("Before mainThreadTask.cancel()")
                    it.cancel()
                }
            }
        }
        // Cleared so that a later doRetry does not see a finished task as still running.
        mainThreadTask = null
    }

    private fun buildZipUrl(dirUrl: String): String {
        val zipName = "${fileName}_$zipIndex.zip"
        var zipUrl = "$dirUrl/$zipName"
        val atVersion = cacheVersion
        if (atVersion != 0) {
            zipUrl += "?$atVersion"
        }
        return zipUrl
    }

    override fun doRetry(reload: Boolean) {
        error = null
        // A retry is allowed only once the previous main-thread task has stopped, otherwise two
        // LoadTasks would run side by side.
        if (mainThreadTask?.isRunning == true) {
            throw IllegalStateException("mainThreadTask is running.")
        }
        // The reload flag reaches AppdataLandscapeTask through LoadTask as setForceReload.
        val factory = LoadTaskFactory().apply {
            setReload(reload)
        }

        val v = ThreadSwitchTask(Platform.threadController, factory).apply {
            name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=$zipUrl"
        }
        add(v)
        mainThreadTask = v
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=$zipUrl"
    }

    private inner class LoadTask(private val forceReload: Boolean) : CompositeTask() {
        private var diskLoadTask: ThreadSwitchTask? = null
        private val finishListener = ZipFinishListener()

        override fun doInit() {
            name = "LoadTask(), fileName=${this@SpriteTreeDownloadTask.fileName}"
            // Waits for a running purge before downloading
            var waitPurgeTask = getWaitPurgeTask()
            // With a purge running, only the wait is added here. The download is added from the
            // purge's finish callback, so it is never added twice.
            if (waitPurgeTask != null) {
                add(waitPurgeTask)
                return
            }

            addDownloadTask()
        }

        override fun doStart() {
            super.doStart()
            onStateChanged(null)
        }

        private fun getWaitPurgeTask(): Task2? {
            return PurgeManager.currentPurgeTask()?.also {
                // This chains onto the purge task's existing finish callback.
                it.onStartSignal.listen { event->
                    logWaitPurgeStart(event as TaskEvent)
                }
                // The existing callback is kept and invoked first, so hooking in does not drop it.
                val previousCallback = it.onFinishCallback
                it.onFinishCallback = Task2.FinishCallback { e ->
                    previousCallback?.onFinish(e)
                    log("waitPurgeTask.onFinish()")
                    startDownload()
                }
            }
        }


        private fun logWaitPurgeStart(e: TaskEvent) {
            log("waitPurgeTask.onStart()")
        }

        private fun startDownload() {
            addDownloadTask()
        }

        private fun addDownloadTask() {
            PurgeManager.register(this)
            val zipTask = AppdataLandscapeTask(landscape, fileName, zipIndex).apply {
                // For fileName "t" the requested files are "t.png" and "t.bin".
                setFileNames(listOf("${this@SpriteTreeDownloadTask.fileName}.png", "${this@SpriteTreeDownloadTask.fileName}.bin"))
                setForceReload(this@LoadTask.forceReload)
                onFinishCallback = finishListener
            }
            add(zipTask)
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isSuccess) {
                // Success is taken to mean the zip listener created diskLoadTask. Without it
                // checkNotNull throws.
                val dt = checkNotNull(diskLoadTask)
                val loadTask = dt.getTarget() as SpriteTreeDiskLoadTask
                spriteTree = loadTask.spriteTree
                // A null tree after success is reported to Crashlytics but does not fail the task.
                if (spriteTree == null) {
                    val forwarder = Crashlytics
                    forwarder.setStringKey("diskLoadTask.error", loadTask.error?.toString())
                    forwarder.setBoolKey("diskLoadTask.isSuccess", loadTask.isSuccess)
                    forwarder.setBoolKey("diskLoadTask.isStarted", loadTask.isStarted)
                    forwarder.recordException(IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            diskLoadTask = null
        }


        private inner class ZipFinishListener : Task2.FinishCallback {

            override fun onFinish(e: TaskEvent) {
                val zipTask = e.task as AppdataLandscapeTask
                // A failed download adds no disk load task.
                if (!zipTask.isSuccess) return
                // A disposed renderer cannot load the tree, so the task ends with an error
                // instead.
                if (!renderer.isDisposed) {
                    val task =
                        ThreadSwitchTask(renderer.threadController, ZipTaskFactory(zipTask))
                    add(task)
                    diskLoadTask = task
                } else {
                    errorFinish(RsError("error", "Error"))
                }
            }

            private inner class ZipTaskFactory(private val zipTask: AppdataLandscapeTask) : TaskBuilder {
                override fun build(): Task2 {
                    val spriteTreeTask = SpriteTreeDiskLoadTask(
                        renderer,
                        "${zipTask.directory.path}/${zipTask.fileName}",
                        step
                    )
                    spriteTreeTask.setRenderOptions(getRenderOptions())
                    return spriteTreeTask

                }
            }
        }
    }

    /**
     * Each build returns a new LoadTask. reload stays false unless doRetry sets it.
     */
    private inner class LoadTaskFactory : TaskBuilder {
        private var reload = false

        fun setReload(value: Boolean) {
            this.reload = value
        }

        override fun build(): Task2 = LoadTask(reload)
    }

    companion object {
        /**
         * Shared by all instances and used only in debug builds. It holds one task per zip url, so
         * a newer task overwrites an older one.
         */
        private val pendingTasks = HashMap<String, SpriteTreeDownloadTask>()
    }
}
