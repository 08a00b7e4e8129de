/*
 * Checks whether a remote landscape's published manifest is newer than the one stored locally, and
 * if so marks the landscape for redownload. doInit rejects ids that are not remote, then queues an
 * ApiCallTask for the manifest file. The task's finish callback reads the remote version and
 * compares it with the stored manifest's version.
 */
package app.landscape.download

import app.json.upload.ApiCallTask
import app.json.upload.JsonHelper
import app.reporting.Crashlytics as ErrorReporter
import kotlinx.serialization.json.JsonObject
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeManifestCheckTask(private val landscapeId: String) : CompositeTask() {

    override fun doInit() {
        super.doInit()
        // Throws before any child task is added, so a local id never leads to a network call; the
        // id is attached to the error report first.
        if (!LandscapeInfo.isRemote(landscapeId)) {
            ErrorReporter.setStringKey("landscapeId", landscapeId)
            throw IllegalStateException("Only remote landscapes expected")
        }
        downloadManifest()
    }

    private fun downloadManifest() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val manifestUrl = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val apiCallTask = ApiCallTask(manifestUrl)

        // Runs when the child call finishes; a failed call leaves the landscape unchanged.
        apiCallTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (apiCallTask.isSuccess) {
                    checkManifestVersion(apiCallTask.json as JsonObject)
                }
            }
        }
        add(apiCallTask, false, "successive")
    }

    private fun checkManifestVersion(manifestJson: JsonObject) {
        // A manifest without a version counts as version 1. Remote 3 against local 2 sets the
        // redownload flag, while remote 2 against local 2 returns early.
        val version = JsonHelper.getIntOrDefault(manifestJson, "version", 1)
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        val i = landscapeInfo.manifest.version
        if (i >= version) {
            return
        }
        landscapeInfo.isRedownloadPending = true
        landscapeInfo.apply()
    }
}
