/*
 * Loads the landscape showcase as one composite task: it waits for the repository's cached
 * showcase, then either downloads the full showcase (nothing cached) or asks the server only for
 * the version timestamp (check timed out or forced). If that timestamp differs from the cached
 * one, the full showcase is downloaded next. A download updates the repository model and the
 * per-landscape server info, and any change sets a flag that makes doFinish write the repository
 * asynchronously. A companion flag set in doInit and cleared in doFinish stops two instances from
 * running at once.
 */
package yo.lib.mp.model.landscape

import bootstrap.Bootstrap
import geometry.DebugFlags
import geometry.Platform
import app.localization.Localizer
import app.json.upload.ApiCallTask
import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject
import app.reporting.Crashlytics as CrashReporter
import rs.core.RsError
import rs.core.file.FileTaskFactory
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.Task
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ServerShowcaseModel
import yo.lib.mp.model.landscape.showcase.ServerShowcaseVersionModel
import yo.lib.mp.model.landscape.showcase.ShowcaseResponseWrapper

class LoadShowcaseTask(private val repository: LandscapeShowcaseRepository) : CompositeTask() {
    /**
     * Set before the task starts; it makes afterRead run the version check even when the check has
     * not timed out.
     */
    var forceVersionCheck = false
    private var isUsingMockShowcase = false
    /**
     * Set by afterDownload and afterVersionDownload; doFinish writes the repository only when it
     * is true.
     */
    private var isSaveRequired = false

    override fun doInit() {
        Bootstrap.check()
        log(LOG_TAG, "RequestShowcaseTask.doInit(): forced=${forceVersionCheck}")
        // Shared by all instances through the companion object, so starting a second task before
        // the first finishes throws.
        if (ourAssertIsRunning) throw IllegalStateException("Already running")
        ourAssertIsRunning = true
        read()
    }

    /**
     * Reads showcase landscapes from local cache
     */
    internal fun read() {
        // If the cache is already in memory, the next step is chosen at once. Otherwise a NoOpTask
        // is added as a child and marked done only after onReadShowcaseFinished fires, so the
        // composite waits for the database read.
        if (repository.showcaseModel.isLoaded) {
            log(LOG_TAG, "read: model already loaded from cache")
            afterRead()
        } else {
            log(LOG_TAG, "read: waiting for cache load")
            val waitTask = NoOpTask()
            repository.readShowcaseDatabase()
            repository.onReadShowcaseFinished.addOnce {
                afterRead()
                waitTask.done()
            }
            add(waitTask, false, "successive")
        }
    }

    private fun afterRead() {
        Bootstrap.check()
        val showcaseModel = repository.showcaseModel
        // The cache read produced nothing, so the full showcase is fetched instead of only its
        // version.
        if (!showcaseModel.isLoaded) {
            downloadShowcase()
            return
        }
        // When the cache is loaded and the check is neither timed out nor forced, no child is
        // added here and the cached data stands as it is.
        if (showcaseModel.isVersionCheckTimedOut || forceVersionCheck) {
            downloadShowcaseTimestamp()
        }
    }

    private fun createShowcaseDownloadTask(): Task2 {
        // Mock path: reads a bundled asset instead of calling the server, and only when both flags
        // are set.
        if (this.isUsingMockShowcase && DebugFlags.isMockEnabled) {
            val fileTask = FileTaskFactory.create("assets://showcase/showcase.json")
            fileTask.onFinishSignal.addOnce {
                Platform.getMainThread().post {
                    val content = fileTask.getText()
                    // A null asset text applies nothing and raises no error.
                    if (content != null) {
                        val json = JsonHelper.parseElement(content)
                        val serverShowcase = ServerShowcaseModel.fromJson(json)
                        afterDownload(ShowcaseResponseWrapper(checkNotNull(fileTask.getText()), serverShowcase))
                    }
                }
            }
            return fileTask
        }
        val task = ApiCallTask(buildShowcaseUrl(), true)
        task.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A cancelled call is ignored, so neither errorFinish nor the model update runs.
                if (task.isCancelled) return
                val json = task.getJsonObject()
                // It counts as an error when the call reports one or when the body is not parsed
                // as a JSON object.
                val isError = task.error != null || json == null
                log(LOG_TAG, "showcaseDownload: success=${!isError}")
                if (isError) {
                    val o = task.getJson()
                    // A body that parses as JSON but not as an object is sent to the crash
                    // reporter with its raw text; a missing body only fails the task.
                    if (o != null) {
                        if (o !is JsonObject) {
                            CrashReporter.setString("json", task.getJsonText())
                            CrashReporter.logException(IllegalStateException("Invalid json response"))
                        }
                    }
                    errorFinish(RsError("showcaseDownloadError", Localizer.get("Error")))
                    return
                }
                val serverShowcase = ServerShowcaseModel.fromJson(checkNotNull(json))
                afterDownload(ShowcaseResponseWrapper(checkNotNull(task.getJsonText()), serverShowcase))
            }
        }
        return task
    }

    /**
     * Applies the server JSON to the model, then refreshes each landscape's server info, then
     * stamps the check time so the timeout restarts, and marks the model for saving.
     */
    internal fun afterDownload(wrapper: ShowcaseResponseWrapper) {
        Bootstrap.check()
        val showcaseModel = this.repository.showcaseModel
        showcaseModel.updateWithServerJson(wrapper.json, wrapper.serverShowcase)
        updateLandscapeServerInfos(wrapper.serverShowcase)
        showcaseModel.versionCheckTimestamp = Platform.currentTime()
        this.isSaveRequired = true
    }

    private fun downloadShowcase() {
        Bootstrap.check()
        add(createShowcaseDownloadTask())
    }

    private fun downloadShowcaseTimestamp() {
        log(LOG_TAG, "downloadVersion")
        Bootstrap.check()
        val url = buildCheckVersionUrl()
        val task: Task2
        if (isUsingMockShowcase && DebugFlags.isMockEnabled) {
            val fileTask = FileTaskFactory.create("assets://showcase/showcase.json")
            task = fileTask
            task.onFinishSignal.addOnce {
                Platform.getMainThread().post {
                    val content = fileTask.getText()
                    if (content != null) {
                        val json = JsonHelper.parseElement(content)
                        val version = ServerShowcaseVersionModel.fromJson(json)
                        afterVersionDownload(checkNotNull(version.versionTimestamp))
                    }
                }
            }
        } else {
            // Same error handling as the full download, but a failure here is reported as
            // "versionUpdateError".
            val apiCallTask = ApiCallTask(url)
            task = apiCallTask
            task.onFinishSignal.addOnce {
                if (apiCallTask.isCancelled) return@addOnce
                val json = apiCallTask.getJsonObject()
                val isError = apiCallTask.error != null || json == null
                log(LOG_TAG, "downloadVersion: success=${!isError}")
                if (isError) {
                    val o = apiCallTask.getJson()
                    if (o != null) {
                        if (o !is JsonObject) {
                            CrashReporter.setString("json", apiCallTask.getJsonText())
                            CrashReporter.logException(IllegalStateException("Invalid json response"))
                        }
                    }
                    errorFinish(RsError("versionUpdateError", Localizer.get("Error")))
                    return@addOnce
                }
                val version = ServerShowcaseVersionModel.fromJson(checkNotNull(json))
                afterVersionDownload(checkNotNull(version.versionTimestamp))
            }
        }
        add(task, true)
    }

    private fun afterVersionDownload(serverVersion: String) {
        Bootstrap.check()
        val showcaseModel = this.repository.showcaseModel
        log(LOG_TAG, "afterVersionDownload: server=${serverVersion}, local=${showcaseModel.serverModel.versionTimestamp}")
        // Versions are compared as plain strings. A mismatch starts the full download, which
        // stamps the time itself; a match only refreshes the check timestamp.
        if (serverVersion != showcaseModel.serverModel.versionTimestamp) {
            downloadShowcase()
            return
        }
        showcaseModel.versionCheckTimestamp = Platform.currentTime()
        this.isSaveRequired = true
    }

    private fun updateLandscapeServerInfos(model: ServerShowcaseModel) {
        // For each landscape in each group, this gets or creates its LandscapeInfo and
        // ServerLandscapeInfo, sets the premium flag, registers new infos, then invalidates and
        // applies each info. landscapeIndex restarts at 0 for every group.
        for (group in model.groups) {
            var landscapeIndex = 0
            for (landscape in group.landscapes) {
                var serverInfo: ServerLandscapeInfo?
                val landscapeId: String = LandscapeServer.resolveFenneRenId(landscape.id.toString())
                var info = LandscapeInfoCollection.getOrNull(landscapeId)
                if (info == null) {
                    info = LandscapeInfo(landscapeId)
                }
                serverInfo = info.serverInfo
                if (serverInfo == null) {
                    serverInfo = ServerLandscapeInfo()
                }
                // Example: in a premium group with no per-landscape flags, index 0 gets false and
                // index 1 gets true; an explicit true inside a non-premium group still gives
                // false.
                val isPremium = landscape.isPremium
                // Without an explicit flag, all but the first landscape of a group are premium; a free group frees all
                serverInfo.isPremium = (isPremium ?: (landscapeIndex > 0)) && group.isPremium

                info.serverInfo = serverInfo
                // Only a newly created info is put into the collection, so an existing entry is
                // updated in place and not replaced.
                if (LandscapeInfoCollection.getOrNull(landscapeId) == null) {
                    LandscapeInfoCollection.put(info)
                }
                info.invalidateAll()
                info.apply()
                landscapeIndex++
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        // Runs on finish, whether the task succeeded or failed, which lets a later task start.
        ourAssertIsRunning = false
        if (this.isSaveRequired) repository.writeAsync()
        super.doFinish(e)
    }

    companion object {
        const val LOG_TAG = "LoadShowcaseTask"
        @JvmField
        var ourShowcaseIntroductionVersionCode = 0
        private var ourAssertIsRunning = false

        fun buildCheckVersionUrl(): String {
            // Same endpoint as buildShowcaseUrl with "?version_only=true" appended, so the server
            // is asked only for the version.
            return StringBuilder(LandscapeServer.URL + "/api/showcase")
                    .append("?version_only=true")
                    .toString()
        }

        fun buildShowcaseUrl(): String {
            return StringBuilder(LandscapeServer.URL + "/api/showcase")
                    .toString()
        }
    }
}
