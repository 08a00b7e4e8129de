/*
 * Resolves a landscape id to a parsed manifest and records it on the matching LandscapeInfo in
 * LandscapeInfoCollection. doInit and doRetry both go through load, which either adds a disk-load
 * child straight away (local or content-url ids) or adds a download child whose success callback
 * then adds a disk-load child pointed at the cache directory. Children are added as "successive".
 * wasDownloaded is written by the download callback and read later by onManifestLoaded, so the
 * download must finish before the manifest is recorded.
 */
package yo.lib.mp.model.landscape

import app.time.TimeUtils
import rs.core.p
import app.download.FileDownloadTask
import rs.core.file.FileHandle
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.TaskEvent

/**
 * Load landscape manifest from cache directory or from bundle.
 * Download if needed.
 */
class LandscapeManifestLoadTask(val landscapeId: String) : CompositeTask() {
    /**
     * Stays false for local and content-url ids, which never download; when true, onManifestLoaded
     * stamps serverVersionCheckTimestamp.
     */
    var wasDownloaded = false

    private fun addDiskLoadTask(landscapeUrl: String) {
        val task = LandscapeManifestDiskLoadTask(landscapeUrl)
        task.onFinishSignal.add { e ->
            if (!task.isSuccess) {
                p("LandscapeManifestLoadTask.onFinish, error=${task.error}")
                return@add
            }
            // parentUrl is used as landscapeUrl, and onManifestLoaded derives localPath from its
            // scheme prefix.
            onManifestLoaded(checkNotNull(task.result), task.parentUrl)
        }
        add(task, false, "successive")
    }

    override fun doInit() {
        super.doInit()
        load(false)
    }

    override fun doRetry(manual: Boolean) {
        val isLocal = LandscapeInfo.isLocal(landscapeId)
        if (!isLocal) {
            // if not a local landscape, clean cache folder
            val cachePath = this.composeLandscapeDirUrl().substring(7)
            val dir = FileHandle(cachePath)
            if (dir.exists()) {
                // The remote cache dir is removed before load runs again; local landscapes keep
                // their files.
                dir.delete()
            }
        }
        load(manual)
    }

    private fun load(manual: Boolean) {
        // Local and content-url ids skip the download and pass the id itself to the disk loader as
        // its URL.
        if (LandscapeInfo.isLocal(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        if (LandscapeInfo.isContentUrl(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val downloadTask = FileDownloadTask(url, FileHandle(LandscapeServer.resolveCachePath(shortId)))
        downloadTask.manual = manual

        downloadTask.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                // Copied even when the download failed.
                wasDownloaded = downloadTask.wasDownloaded
                // A failed download adds no disk-load child.
                if (!downloadTask.isSuccess) {
                    return
                }
                afterDownload()
            }
        }
        add(downloadTask, false, "successive")
    }

    private fun afterDownload() {
        addDiskLoadTask(composeLandscapeDirUrl())
    }

    private fun composeLandscapeDirUrl(): String {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        return "file://${FileHandle(LandscapeServer.resolveCachePath(shortId)).getPath()}"
    }

    @Suppress("NAME_SHADOWING")
    internal fun onManifestLoaded(manifest: LandscapeManifest, landscapeUrl: String) {
        // A missing info is created and registered, so the manifest is always recorded on some
        // entry.
        var info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info == null) {
            info = LandscapeInfo(landscapeId)
            LandscapeInfoCollection.put(info)
        }
        info.manifest = manifest
        // The manifest has already been assigned when this throws.
        if (!info.defaultView.hasManifest) throw IllegalStateException("info.defaultView Manifest missing")
        if (landscapeUrl.startsWith("file://")) {
            info.localPath = landscapeUrl.replace("file://", "")
        } else if (landscapeUrl.startsWith("assets://")) {
            info.localPath = landscapeUrl.replace("assets://", "")
        }

        if (wasDownloaded) {
            info.serverVersionCheckTimestamp = TimeUtils.now()
        }
    }
}
