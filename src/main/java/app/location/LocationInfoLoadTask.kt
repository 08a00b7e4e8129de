/*
 * Resolves a LocationSpec into a LocationInfo, trying the in-memory cache, then the local
 * database, then the server; for districts it also fetches the parent city. doInit picks the first
 * source. Database and download results come back through listeners and the primary finish
 * callback. These drive processPrimaryJson, onPrimaryTaskSuccess and, when the city is missing or
 * stale, a city download. All successful network paths meet in scheduleDownloadFinish, which may
 * wait for the location manager's load task before finishDownload merges the JSON into cached
 * LocationInfo objects. The task must be created on the dispatcher thread.
 */
package app.location

import app.location.LocationInfoCache as LocationStore
import app.download.DownloadSettings
import app.download.IdEncoder
import app.json.upload.JsonDownloadTask
import app.json.upload.JsonHelper
import app.location.ServerLocationInfo as LocationData
import app.location.ServerLocationInfo.LandscapeItem
import app.reporting.Crashlytics as ErrorReporter
import components.AppComponents
import geometry.Platform
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import app.localization.Localizer
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.log
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask as WrapperTask
import server.ServerUrl
import utils.PathUtils
import java.net.URLEncoder

class LocationInfoLoadTask(val request: LocationSpec) : CompositeTask() {
    /**
     * Subtask references used in the diagnostics of finishDownload and onCityJson; both are
     * cleared in doAfterFinish.
     */
    private var primaryTask: JsonDownloadTask? = null
    private var cityTask: JsonDownloadTask? = null
    var loadedInfo: LocationInfo? = null
        private set
    val info: LocationInfo? get() = loadedInfo
    private var cityInfo: LocationInfo? = null
    var altitude: Double = Double.NaN
    var accuracy: Float = Float.NaN
    /**
     * The "l" node of the primary response; finishDownload throws without it.
     */
    private var locationJson: JsonObject? = null
    /**
     * The "l" node of the city response, set only after a city download; when null, finishDownload
     * keeps cityInfo as is.
     */
    private var cityJson: JsonObject? = null
    /**
     * Set on any primary finish, success or not, and read only in the finishDownload failure
     * message.
     */
    private var primaryFinished = false
    private val companion = UrlBuilder()
    /**
     * A failed primary download is reported only when DownloadSettings.isDebug is on. A success
     * whose payload is not a JSON object fails the whole task; any other success goes to
     * processPrimaryJson.
     */
    private val primaryFinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as JsonDownloadTask
            primaryFinished = true
            if (!task.isSuccess) {
                if (DownloadSettings.isDebug) {
                    val forwarder = ErrorReporter.forwarder
                    forwarder.setStringKey("lang", Localizer.languageCode(Localizer.currentLanguage()))
                    forwarder.setStringKey("rootDomain", AppComponents.rootDomain())
                    forwarder.setStringKey("internalError", task.error?.details)
                    forwarder.recordException(IllegalStateException("LocationInfoLoadTask, server access failed"))
                }
            } else {
                // A null payload on success is reported, then falls into the non-object branch
                // below and fails the task.
                if (task.json == null) {
                    ErrorReporter.forwarder.setBoolKey("task.isCancelled()", task.isCancelled)
                    ErrorReporter.forwarder.setStringKey("task.getUri()", task.uri)
                    ErrorReporter.forwarder.recordException(IllegalStateException("task.getJson() is null, though task is success"))
                }
                val jsonElement = task.json
                val json = if (jsonElement is JsonObject) {
                    jsonElement.jsonObject
                } else {
                    this@LocationInfoLoadTask.errorFinish(RsError("error", Localizer.translate("Error"), "Not a json object"))
                    return
                }
                processPrimaryJson(task, json)
            }
        }
    }

    init {
        Platform.dispatcher().checkThread()
        name = "LocationInfoLoadTask"
        label = "Loading location details..."
    }

    /**
     * Called when the database task from doInit ends. A found location is used as is. For a
     * district, the parent city must be present and its digest must equal the district's
     * cityDigest, or check throws. Nothing found falls through to a network download.
     */
    internal fun onDbLoadFinish(event: TaskEvent) {
        val loadTask = event.task as LocationInfoDbLoadTask
        val info = loadTask.getInfo()
        loadedInfo = info
        if (info == null) {
            if (expectDbInfo) {
                ErrorReporter.forwarder.setStringKey("locationId", request.id)
                kotlin.error("LocationInfo not found, but expected on disk")
            }
            startPrimaryDownload()
        } else if (info.getServer().isDistrict()) {
            val city = info.getParentOrNull() ?: error("Required value was null.")
            check(info.getServer().cityDigest == city.getServer().digest)
        }
    }

    /**
     * Marks each server landscape as new or updated against the landscapes held before the merge,
     * and adds those items to the location's delta. Nothing happens when either side is null,
     * which is always so for a newly created location. Example: cached [A v1] and server [A v2, B
     * v1] mark A updated and B new, and both go into the delta; an equal version leaves isUpdated
     * false.
     */
    private fun checkLandscapeUpdates(info: LocationInfo, cachedLandscape: Array<LandscapeItem>?) {
        val serverLandscape = info.getServer().landscapes
        if (serverLandscape == null || cachedLandscape == null) {
            return
        }
        val delta = info.getOrCreateDelta()
        val cachedList = ArrayList(cachedLandscape.asList())
        for (item in serverLandscape) {
            // Matching uses LandscapeItem equality. The index also fits cachedLandscape because
            // cachedList is an unchanged copy of it.
            val index = cachedList.indexOf(item)
            if (index == -1) {
                item.isNew = true
                delta.landscapeItems.add(item)
                log("LocationInfoLoadTask.checkLandscapeUpdates(), new landscape found ${item.name}")
            } else {
                val cachedItem = cachedLandscape[index]
                item.isUpdated = false
                if (cachedItem.version < item.version) {
                    item.isUpdated = true
                    delta.landscapeItems.add(item)
                }
            }
        }
    }

    /**
     * Any city from the database, even null, continues through onPrimaryTaskSuccess, where null
     * starts a city download.
     */
    internal fun onCityDbLoadFinish(event: TaskEvent) {
        val loadTask = event.task as LocationInfoDbLoadTask
        onPrimaryTaskSuccess(loadTask.getInfo())
    }

    /**
     * The city request inherits resolved, isFlagged and name from the main request, so its URL
     * gets the same background, no_cache and citem parameters.
     */
    private fun startCityDownload(cityId: String) {
        val cityRequest = LocationSpec(cityId)
        cityRequest.resolved = request.resolved
        cityRequest.isFlagged = request.isFlagged
        if (request.name == null) {
            ErrorReporter.forwarder.recordException(IllegalStateException("myRequest.clientItem missing"))
        }
        cityRequest.name = request.name
        cityRequest.resolved = request.resolved
        val uri = UrlBuilder.buildUrl(companion, cityRequest)
        val task = JsonDownloadTask(uri)
        task.useCache = useCache
        task.userCanRetryAfterError = userCanRetryAfterError
        // Its result arrives in onCityFinish through CityFinishListener.
        task.onFinishSignal.addListener(CityFinishListener())
        add(task)
        cityTask = task
    }

    private fun startPrimaryDownload() {
        val uri = UrlBuilder.buildUrl(companion, request)
        val task = JsonDownloadTask(uri)
        task.useCache = useCache
        task.userCanRetryAfterError = userCanRetryAfterError
        // The response is handled by primaryFinishCallback.
        task.onFinishCallback = primaryFinishCallback
        add(task)
        primaryTask = task
    }

    /**
     * A cancelled city download cancels this task too. A failed one is only logged, and no finish
     * step is scheduled from here.
     */
    internal fun onCityFinish(value: TaskEvent) {
        val task = value.task as JsonDownloadTask
        log("LocationInfoLoadTask.onCityTaskFinish(), success=${task.isSuccess}, json...\n${task.json}")
        if (task.isCancelled) {
            if (!isCancelled) {
                cancel()
            }
        } else if (task.isSuccess) {
            val json = task.json?.let { it.jsonObject }
            onCityJson(json)
        }
    }

    private fun onCityJson(json: JsonObject?) {
        // A city response without an "l" node throws instead of finishing.
        cityJson = JsonHelper.getObjectAtPath(json, "l")
        if (cityJson == null) {
            error("\n     locationNode is null, myCityTask.url=${cityTask?.uri}, json...\n     $json\n     ".trimIndent())
        }
        scheduleDownloadFinish()
    }

    /**
     * Clears the JSON nodes, subtask references and loadedInfo, so info reads null once this has
     * run.
     */
    override fun doAfterFinish() {
        primaryTask = null
        cityTask = null
        loadedInfo = null
        locationJson = null
        cityJson = null
    }

    /**
     * A request by id, unless skipDb is set, checks the memory cache and then the database. A
     * cache hit adds no subtask and only requires a district to have its parent. Coordinate
     * requests and skipDb go straight to the server.
     */
    override fun doInit() {
        log("LocationInfoLoadTask.doInit(), request=$request, task.name=$name")
        if (!request.hasCoordinates() && !skipDb) {
            val locationId = request.requireId()
            val loaded = LocationStore.get(locationId)
            this.loadedInfo = loaded
            if (loaded == null) {
                val loadTask = LocationInfoDbLoadTask(locationId)
                loadTask.onFinishSignal.addCallback(DbLoadListener(this))
                add(loadTask)
            } else {
                if (loaded.getServer().isDistrict()) {
                    loaded.getParentOrNull() ?: error("Required value was null.")
                }
            }
        } else {
            startPrimaryDownload()
        }
    }

    /**
     * Decides whether the city must be downloaded. Without a known city it always is. With one,
     * the response's e_city_digest is compared to the city's digest, and a mismatch starts a
     * download: stored "a" against "b" in the response downloads again. A missing digest is
     * reported, but the existing city is kept.
     */
    private fun onPrimaryTaskSuccess(existingCity: LocationInfo?) {
        cityInfo = existingCity
        val json = locationJson ?: error("Required value was null.")
        val cityId = JsonHelper.getString(json, "city")
            ?: error("Required value was null.")
        if (existingCity == null) {
            startCityDownload(cityId)
        } else {
            val cityDigest = JsonHelper.getString(json, "e_city_digest")
            if (cityDigest != null) {
                if (existingCity.getServer().digest != cityDigest) {
                    startCityDownload(cityId)
                    return
                }
            } else {
                ErrorReporter.forwarder.setStringKey("request", request.toString())
                ErrorReporter.forwarder.recordException(IllegalStateException("LocationInfoLoadTask.onPrimaryTaskSuccess(), city digest missing"))
            }
            scheduleDownloadFinish()
        }
    }

    /**
     * If the location manager returns a load task, finishDownload waits for it through a wrapped
     * subtask; otherwise it runs at once.
     */
    private fun scheduleDownloadFinish() {
        val extraTask = AppComponents.locationManager.getLoadTask() ?: run {
            finishDownload()
            return
        }
        val afterDownload = WrapperTask(extraTask)
        afterDownload.setOnFinishCallbackFun { runDownloadFinish(it) }
        add(afterDownload)
    }

    private fun runDownloadFinish(event: TaskEvent) {
        finishDownload()
    }

    private fun processPrimaryJson(task: JsonDownloadTask, json: JsonObject?) {
        if (json == null) {
            error("json is null")
        }
        val locationNode = JsonHelper.getObjectAtPath(json, "l")
        // A node without an id that LocationIds.normalize accepts throws, after recording the URL.
        if (LocationIds.normalize(JsonHelper.getString(locationNode, "id")) == null) {
            ErrorReporter.forwarder.setStringKey("url", task.uri)
            error("\n    id is null\n    locationNode...\n    ${JsonHelper.serializeElement(locationNode)}, json...\n    $json\n    ".trimIndent())
        }
        this.locationJson = locationNode
        val cityId = JsonHelper.getString(locationNode, "city")
        // A location without a city needs no parent lookup, so the download finishes straight
        // away.
        if (cityId == null) {
            scheduleDownloadFinish()
            return
        }
        // The city comes from the memory cache, or else from the database through
        // CityDbLoadListener, before any network fetch.
        val existingCity = LocationStore.get(cityId)
        if (existingCity != null) {
            onPrimaryTaskSuccess(existingCity)
        } else {
            val loadTask = LocationInfoDbLoadTask(cityId)
            loadTask.onFinishSignal.addCallback(CityDbLoadListener(this))
            add(loadTask)
        }
    }

    /**
     * Merges the downloaded JSON into the location cache. A fresh city node updates the cached
     * city and flags its whole delta, or becomes a new cache entry. The location node likewise
     * updates the cached entry or is stored as a new one. Then the parent link, the pending digest
     * and landscape changes are settled, the result is applied, and the cache load is ended.
     */
    private fun finishDownload() {
        check(!LocationStore.isLoading())
        log("LocationInfoLoadTask.onDownloadFinish(), request=$request")
        val locationJson = locationJson ?: error("primaryLocationNode is null, request=$request, onPrimaryTaskFinishCalled=$primaryFinished, primaryTask.isSuccess()=${primaryTask?.isSuccess ?: "null"}")
        val id = LocationIds.normalize(JsonHelper.getString(locationJson, "id"))
        // A missing id is reported and nothing is merged.
        if (id == null) {
            ErrorReporter.forwarder.setStringKey("request", request.toString())
            ErrorReporter.forwarder.setStringKey("node", JsonHelper.serializeElement(locationJson))
            ErrorReporter.forwarder.recordException(IllegalStateException("LocationInfoLoadTask.doFinish(), node.id is null"))
        } else {
            var cityInfoResult = cityInfo
            val cityJson = cityJson
            if (cityJson != null) {
                val cityId = LocationIds.normalize(JsonHelper.getString(cityJson, "id"))
                var existingCity = LocationStore.get(cityId)
                if (existingCity != null) {
                    existingCity.getServer().update(cityJson)
                    existingCity.getOrCreateDelta().includeAll = true
                    cityInfoResult = existingCity
                } else {
                    existingCity = LocationInfo(LocationData(cityJson))
                    cityInfoResult = existingCity
                    LocationStore.put(existingCity)
                }
            }
            val addedLandscape: Array<LandscapeItem>?
            var result = LocationStore.get(id)
            if (result != null) {
                // Landscapes are captured before the update so checkLandscapeUpdates can compare
                // old against new.
                val oldLandscape = result.getServer().landscapes
                result.getServer().update(locationJson)
                addedLandscape = oldLandscape
            } else {
                result = LocationInfo(LocationData(locationJson))
                addedLandscape = null
                check(!LocationStore.isLoading()) { "LocationInfoCache is loading before an attempt to put() info" }
                LocationStore.put(result)
            }
            // A district must end with a city, taken from the cache, the database or the city
            // download.
            if (result.getServer().isDistrict() && cityInfoResult == null) {
                error("district with no cityInfo")
            }
            loadedInfo = result
            result.setParent(cityInfoResult)
            if (cityInfoResult != null) {
                // A pending digest on the district moves to the city when the city has none, and
                // is cleared on the district.
                val cityDigest = result.pendingDigest
                if (cityDigest != null && cityInfoResult.pendingDigest == null) {
                    cityInfoResult.pendingDigest = cityDigest
                    result.pendingDigest = null
                }
            }
            checkLandscapeUpdates(result, addedLandscape)
            result.apply()
            LocationStore.finishLoad()
        }
    }

    /**
     * Builds the query for one LocationSpec on the ServerUrl base. An id takes precedence over
     * coordinates. With neither, only a severe log is written and the URL carries no location.
     */
    class UrlBuilder {
        private fun buildUrlBody(request: LocationSpec): String {
            val sb = ServerUrl.createUrlBuilder()
            if (ServerUrl.apiVersion < 2) {
                sb.append("&detail=full")
            }
            val id = request.id
            if (id != null) {
                val encodedId = IdEncoder.encode(id)
                sb.append("&id=")
                sb.append(encodedId)
            } else if (request.hasCoordinates()) {
                sb.append("&lat=")
                sb.append(LandActionsButton.formatLatitude(request.latitude))
                sb.append("&lon=")
                sb.append(LandActionsButton.formatLongitude(request.longitude))
            } else {
                severe("poor ServerLocationInfoRequest")
            }
            if (request.resolved) {
                sb.append("&background")
            }
            // Each flagged request gets a fresh unique value in no_cache, so repeated URLs differ.
            if (request.isFlagged) {
                val uniqueId = PathUtils.uniqueId()
                sb.append("&no_cache=")
                sb.append(uniqueId)
            }
            val citem = request.name
            if (citem != null) {
                sb.append("&citem=" + URLEncoder.encode(citem, "UTF-8"))
            }
            sb.append("&output=json&format=2").append(ServerUrl.commonParams())
            return sb.toString()
        }

        companion object {
            fun buildUrl(builder: UrlBuilder, request: LocationSpec): String {
                return builder.buildUrlBody(request)
            }
        }
    }

    /**
     * Copied onto every JSON download subtask.
     */
    var useCache: Boolean = false
    /**
     * When set, doInit skips the cache and database even for a request by id.
     */
    var skipDb: Boolean = false
    private var expectDbInfo: Boolean = false

    internal inner class CityFinishListener : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            onCityFinish(value as TaskEvent)
        }
    }
}
