/*
 * Loads the landscape named by the URL and hands it to the photo layer through one chain of tasks.
 * doPreload builds a preload CompositeTask whose first child runs buildMainTask on the platform
 * thread; that task registers the LandscapeInfo, deletes cached files if a redownload is pending,
 * then loads the manifest. When the main task succeeds, mainTaskFinishListener creates glInfo and
 * appends its sync task to the same preload task. preloadFinishListener then checks both
 * manifests, sets the info and gives myPhotoLayer that preload task. myPreloadTask is the state
 * these callbacks share, and doDispose cancels and clears it.
 */
package fenneren

import app.landscape.download.Landscape
import app.landscape.download.LandscapeDeleteTask
import app.landscape.download.LandscapeManifestCheckTask
import geometry.DebugFlags
import geometry.Platform
import app.reporting.Analytics
import app.reporting.Crashlytics as CrashReporter
import rs.core.event.EventListener
import rs.core.file.FileHandle
import rs.core.logInfo
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.task.TimeoutTask
import app.time.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class FenneRen(val url: String) : Landscape() {
    /**
     * Set to true only by mainTaskFinishListener after a successful main task, before the photo
     * layer has loaded; isLoaded reports it.
     */
    private var myLoaded = false
    /**
     * Points at the inner preload task, never the TimeoutTask wrapper, so the callbacks append
     * their tasks to the inner task.
     */
    private var myPreloadTask: CompositeTask? = null
    val myPhotoLayer: ForecastPanelController = ForecastPanelController()
    /**
     * Assigned in mainTaskFinishListener before its sync task is added, so preloadFinishListener
     * can always read it; reading it earlier throws.
     */
    private lateinit var glInfo: LandscapeInfo

    init {
        addChild(myPhotoLayer)
    }

    /**
     * Runs when the manifest load ends. Failed loads and loads that finish after dispose are
     * ignored.
     */
    private val manifestFinishListener = object : Task2.FinishCallback {
        override fun onFinish(event: rs.core.task.TaskEvent) {
            val loadTask = event.task as LandscapeManifestLoadTask
            if (!loadTask.isSuccess()) return
            if (this@FenneRen.isDisposed()) return
            val info = LandscapeInfoCollection.getOrNull(loadTask.landscapeId)
            // A missing info entry is sent to the crash reporter with the URL and the landscape id
            // as keys, and is not thrown.
            if (info == null) {
                val instance = CrashReporter.Companion
                instance.setStringKey("url", url)
                instance.setStringKey("loadTask.getLandscapeId()", loadTask.landscapeId)
                instance.recordException(IllegalStateException("info is null"))
                return
            }
            // Only remote landscapes get the expiration refresh and the version check. The info is
            // then persisted before the collection, so the collection saves the updated entry.
            if (LandscapeInfo.isRemote(checkNotNull(info.id))) {
                updateFilesExpiration(info)
                checkServerVersion(info)
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
    }

    private val mainTaskFinishListener = object : Task2.FinishCallback {
        override fun onFinish(event: rs.core.task.TaskEvent) {
            if (!event.task.isSuccess()) return
            myLoaded = true
            // Builds a fresh LandscapeInfo from the URL rather than the one registered in the
            // collection, and syncs it into the main info.
            val url = url
            glInfo = LandscapeInfo(url)
            val syncTask: Task2 = glInfo.syncToMainInfo()
            // The callback is set before the task is added, so it is in place whenever the sync
            // task finishes.
            syncTask.onFinishCallback = preloadFinishListener
            (myPreloadTask ?: throw IllegalStateException("Required value was null.")).add(syncTask)
        }
    }

    private val preloadFinishListener = object : Task2.FinishCallback {
        override fun onFinish(event: rs.core.task.TaskEvent) {
            if (!event.task.isSuccess()) return
            // Both the landscape manifest and the default view's manifest must be present; either
            // one missing throws instead of setting the info.
            if (!glInfo.hasManifest) {
                throw IllegalStateException("Check failed.")
            } else if (!glInfo.defaultView.hasManifest) {
                throw IllegalStateException("glInfo.defaultView Manifest missing")
            } else {
                this@FenneRen.setInfo(glInfo)
                // The photo layer is given the same preload task that this chain has been adding
                // to.
                myPhotoLayer.load(myPreloadTask ?: throw IllegalStateException("Required value was null."))
            }
        }
    }

    private fun buildMainTask(): CompositeTask {
        // Asserts that it runs on the platform thread, which is why doPreload builds this task
        // through a ThreadSwitchTask.
        Platform.getThreadController().checkThread()
        val mainTask = CompositeTask()
        mainTask.setName("FenneRen.mainTask()")
        val localUrl = url

        // 1. Get or create LandscapeInfo
        var landscapeInfo = LandscapeInfoCollection.getOrNull(localUrl)
        if (landscapeInfo == null) {
            landscapeInfo = LandscapeInfo(localUrl)
            // Registering the new entry lets the manifest listener find it later by the same id.
            LandscapeInfoCollection.put(landscapeInfo)
        }

        // 2. Check for pending redownload
        if (landscapeInfo.isRedownloadPending) {
            val shortId = LandscapeServer.parseShortId(localUrl)
            val path = LandscapeServer.resolveCachePath(shortId)
            // With cached files present, the delete runs ahead of the manifest load and
            // RedownloadListener clears the flag. With no cache, there is nothing to delete, so
            // the flag is cleared and persisted right away.
            if (FileHandle(path).exists()) {
                val deleteTask = LandscapeDeleteTask(localUrl)
                mainTask.add(deleteTask, false, "successive")
                deleteTask.onFinishSignal.addListener(RedownloadListener(deleteTask, landscapeInfo))
            } else {
                landscapeInfo.isRedownloadPending = false
                landscapeInfo.apply()
                LandscapeInfoCollection.apply()
            }
        }

        // 3. Add manifest load task (uses manifestFinishListener)
        val loadTask = LandscapeManifestLoadTask(url)
        loadTask.onFinishCallback = manifestFinishListener
        mainTask.add(loadTask, false, "successive")

        return mainTask
    }

    private fun checkServerVersion(info: LandscapeInfo) {
        val landscapeId = info.id
        val currentTime = TimeUtils.currentGmt()
        val lastCheckTime = info.getServerVersionCheckTimestamp()
        if (!LandscapeInfo.isRemote(landscapeId)) {
            return
        }
        // At most once a day, once a minute when the debug flag is set
        if (TimeUtils.isUnset(lastCheckTime) || currentTime > lastCheckTime + (if (DebugFlags.isDebug) 60000L else 86400000L)) {
            logInfo("CheckLandscapeServerVersion for $landscapeId")
            Analytics.trackEvent("check_photo_server_version", null)
            // The timestamp is stored before the check task starts, so a second call inside the
            // window does nothing; the caller's info.apply() persists it.
            info.setServerVersionCheckTimestamp(currentTime)
            LandscapeManifestCheckTask(landscapeId).start()
        }
    }

    private fun updateFilesExpiration(info: LandscapeInfo) {
        val expiration = info.filesExpirationGmt
        val landscapeId = info.id
        val currentTime = TimeUtils.currentGmt()
        val sevenDaysMs: Long = (1000 * 60 * 60 * 24 * 7).toLong()
        // Every successful remote manifest load pushes the expiry forward, e.g. a current time of
        // 0 gives 604800000.
        val newExpiration = currentTime + sevenDaysMs
        info.setFilesExpirationGmt(newExpiration)
    }

    /** The controller of the photo's sky mask. */
    fun getMaskController(): ForecastPanelController.MaskController = myPhotoLayer.maskController

    public fun isLoaded(): Boolean {
        return myLoaded
    }

    override fun doDispose() {
        // An unfinished preload is cancelled and the reference cleared before the base dispose
        // runs.
        val task = myPreloadTask
        if (task != null) {
            if (!task.isFinished()) {
                task.cancel()
            }
            myPreloadTask = null
        }
        super.doDispose()
    }

    override fun doInit() {
        myPhotoLayer.init()
    }

    override fun doPreload(parent: CompositeTask) {
        val preloadTask = CompositeTask()
        // The main task is only built when the ThreadSwitchTask runs, and it is built on the
        // platform thread.
        val mainTask = ThreadSwitchTask(Platform.getThreadController(), object : TaskBuilder {
            override fun build(): Task2 {
                return this@FenneRen.buildMainTask()
            }
        })
        mainTask.onFinishCallback = mainTaskFinishListener
        preloadTask.add(mainTask)
        preloadTask.setName("FenneRen.myLoadTask, uri=" + url)
        preloadTask.onStartSignal.add {
            this@FenneRen.onPreloadTaskStart(preloadTask)
        }
        // Remote landscapes are wrapped in TimeoutTask(2000L, ...), and local ones are added as
        // they are.
        val taskToAdd = if (LandscapeInfo.isRemote(url)) TimeoutTask(2000L, preloadTask) else preloadTask
        parent.add(taskToAdd, false, "successive")
        // This replaces the name set above, so the task ends up named myPreloadTask.
        preloadTask.setName("FenneRen.myPreloadTask, uri=" + url)
        myPreloadTask = preloadTask
    }

    public override fun toString(): String {
        val info = getInfo()
        // Falls back to the URL when no info or no manifest name is set.
        return if (info != null && info.manifest.getName() != null) info.manifest.getName()!! else url
    }

    /**
     * Clears the pending flag only when the delete succeeded. After a failed delete the flag stays
     * set, so the next buildMainTask tries again.
     */
    class RedownloadListener(private val deleteTask: LandscapeDeleteTask, private val info: LandscapeInfo) : EventListener<TaskEvent> {
        fun handleFinish(event: TaskEvent) {
            if (deleteTask.isSuccess()) {
                info.isRedownloadPending = false
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }

        override fun onEvent(event: TaskEvent) {
            // The event itself is not read; the result comes from deleteTask.
            handleFinish(event)
        }
    }

    companion object {
    }

    /** The photo's own view: what the photo is drawn in. */
    override fun getLandContainer(): rs.lib.mp.pixi.Container = myPhotoLayer.view ?: super.getLandContainer()
}
