/*
 * Composite task that picks a random landscape and prepares its download list. After
 * YoModel.loadTask succeeds, it asks the server for a random id. It rejects an id that equals the
 * controller's current id, appears in its history or falls under the isMoscow rule, asks again up
 * to three times, and then falls back to the first history entry. The accepted short id is
 * registered, and its manifest is downloaded to the cache path and loaded. The random controller
 * is told the next id, and downloadPairs is filled with the files to fetch, which this task does
 * not download.
 */
package yo.lib.mp.model.landscape

import app.localization.Localizer
import json.DownloadJsonTask
import app.json.upload.JsonHelper
import app.json.JsonPrimitives
import app.location.LocationInfoCache as LocationStore
import rs.core.RsError
import rs.core.file.DownloadPair
import app.download.FileDownloadTask
import rs.core.file.FileHandle
import rs.core.file.FileTaskRegistry
import rs.core.file.FileUtils
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel

class DownloadRandomLandscapeManifestTask : CompositeTask() {
    /**
     * Server retries made for rejected ids; reset in doInit and capped at 3 in
     * onVistaLandscapeIdReady.
     */
    private var randomizeVistaLandscapeAttemptCount = 0
    var landscapeShortId: String? = null
    var manifest: LandscapeManifest? = null
    /**
     * Filled by onManifestLoadDone with one URL/cache pair per landscape file; it is cleared there
     * first, so a repeat load does not duplicate entries.
     */
    val downloadPairs = mutableListOf<DownloadPair>()

    init {
        name = "DownloadRandomLandscapeManifestTask"
    }

    private fun downloadManifest(shortId: String) {
        val manifestUrl = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val downloadTask = FileDownloadTask(manifestUrl, FileHandle(LandscapeServer.resolveCachePath(shortId)))
        downloadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A failed download ends this step silently: the manifest is not loaded and
                // downloadPairs is not filled.
                if (!downloadTask.isSuccess) return
                val target = downloadTask.resultFile ?: throw IllegalStateException("Required value was null.")
                onManifestDownloadDone(target)
            }
        }
        add(downloadTask)
    }

    private fun onLandscapeShortIdKnown(landscapeShortId: String) {
        log("onLandscapeShortIdKnown(), shortId=$landscapeShortId")

        FileTaskRegistry.instance.register(this)
        this.landscapeShortId = landscapeShortId
        downloadManifest(landscapeShortId)
    }

    internal fun onManifestDownloadDone(file: FileHandle) {
        val task = LandscapeManifestDiskLoadTask("file://" + FileUtils.normalizePath(file.path))
        // A failed or cancelled load is only logged; manifest stays null and no download pairs are
        // built.
        task.onFinishSignal.subscribe {
            if (!task.isSuccess) {
                val error = task.error
                val isCancelled = task.isCancelled
                log("onManifestLoadDone(), error=" + error + ", isCancelled=" + isCancelled)
                return@subscribe
            }
            log("DownloadRandomLandscapeManifestTask, onFinish(), landscapeShortId=" + landscapeShortId)
            manifest = task.result ?: throw IllegalStateException("Required value was null.")
            onManifestLoadDone()
        }
        add(task)
    }

    private fun onManifestLoadDone() {
        val man = YoModel.landscapeManager.randomController
        val m = manifest ?: throw IllegalStateException("Required value was null.")
        val landscapeShortId = landscapeShortId ?: throw IllegalStateException("Required value was null.")
        // The controller is told the next id before the file list is built, using the resolved id
        // rather than the short id.
        man.onNextReady(LandscapeServer.resolveFenneRenId(landscapeShortId))
        val fileNameList = mutableListOf(
            "photo.jpg",
            "mask.png"
        )
        val info = m.defaultView
        // Example: a view with both depthInfo and parallaxInfo gives four files; one with neither
        // gives only photo.jpg and mask.png.
        if (info.depthInfo != null) {
            fileNameList.add("depth_map.jpg")
        }
        if (info.parallaxInfo != null) {
            fileNameList.add("parallax_map.jpg")
        }
        // All pairs share this one cache target for the landscape.
        val cacheFile = FileHandle(LandscapeServer.resolveCachePath(landscapeShortId))
        downloadPairs.clear()
        for (name in fileNameList) {
            val fileUrl = LandscapeServer.resolvePhotoFileUrl(landscapeShortId, name)
            downloadPairs.add(DownloadPair(fileUrl, cacheFile))
        }
    }

    internal fun onVistaLandscapeIdReady(shortId: String) {
        var shortId = shortId
        log("onVistaLandscapeIdReady(), shortId=$shortId")
        val man = YoModel.landscapeManager.randomController
        var landscapeId = LandscapeServer.resolveFenneRenId(shortId)
        log(
            "onVistaLandscapeIdReady(), shortId=" + shortId + ", currentId=" + man.currentId
        )
        var success = true
        // A candidate is rejected if it equals the current id or any history entry; the history
        // scan keeps going after a match and logs each duplicate.
        if (landscapeId == man.currentId) {
            log("current duplicate $landscapeId")
            success = false
        }
        val history = man.historyList
        if (success) {
            for (name in history) {
                if(name == landscapeId) {
                    log("history duplicate $name")
                    success = false
                }
            }
        }

        // A short id in this fixed list is also rejected when the selected location is restricted
        // or the app language is uk.
        val isMoscow =
            arrayOf(
                "2532",
                "2653",
                "2614",
                "2645",
                "108",
                "1080",
                "2119",
                "539",
                "84"
            ).contains(shortId)
        var info = LocationStore.getLocationInfo(YoModel.locationManager.resolveId(YoModel.locationManager.getSelectedId()))
        var ignore = isMoscow && (info.isRestricted || Localizer.getLanguage() == "uk")
        if (!success || ignore) {
            // Trace: rejections with the count at 0, 1 and 2 each trigger another server call; a
            // fourth rejection falls back to history[0], or, with empty history, accepts the
            // rejected id anyway.
            if (randomizeVistaLandscapeAttemptCount < 3) {
                randomizeVistaLandscapeOnServer(landscapeId)
                randomizeVistaLandscapeAttemptCount++
                return
            }
            if (history.isNotEmpty()) {
                landscapeId = history[0]
                shortId = LandscapeServer.parseShortId(landscapeId)
            }
        }
        onLandscapeShortIdKnown(shortId)
    }

    private fun randomizeVistaLandscapeOnServer(shortId: String?) {
        val man = YoModel.landscapeManager.randomController
        var url = LandscapeServer.addBaseParams(LandscapeServer.RANDOMISE_LANDSCAPE_SCRIPT_URL)
        log("randomizeVistaLandscapeOnServer, url=$url")
        // The current id may be passed in full form and is reduced with parseShortId; counter
        // comes from the random controller.
        if (shortId != null) url += ("&current=" + LandscapeServer.parseShortId(shortId))
        url += ("&counter=" + man.counter)
        val downloadTask = DownloadJsonTask(url)
        downloadTask.onFinishCallback = object: Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                log("downloadTask.onFinishCallback(), success=" + downloadTask.isSuccess)
                if (!downloadTask.isSuccess) return
                val json = downloadTask.json ?: throw IllegalStateException("Required value was null.")
                val o = JsonPrimitives.asJsonObject(json)
                val resultShortId = JsonHelper.getString(o, "id")
                // A response without id ends the whole task with an error, while a failed download
                // just returns; a good id re-enters onVistaLandscapeIdReady, which may call back
                // here.
                if (resultShortId == null) {
                    errorFinish(RsError("error", "shortId is null"))
                    return
                }
                onVistaLandscapeIdReady(resultShortId)
            }
        }
        add(downloadTask)
    }

    override fun doInit() {
        randomizeVistaLandscapeAttemptCount = 0
        val loadTask = YoModel.loadTask
        // Randomizing waits for the model load; if that load fails, no server call is made from
        // here.
        Task.whenFinished(loadTask, { isSuccess ->
            if (!isSuccess) return@whenFinished
            randomizeVistaLandscapeOnServer(
                YoModel.landscapeManager.randomController.currentId
            )
        })
        addOrNot(loadTask)
    }
}
