/*
 * Keeps one weather request up to date by deciding, on the main thread, whether to read the cache,
 * adopt a load already running, start a new WeatherLoadTask or arm a timer. setRequest and
 * setRunning post their work to the main thread. While running, timer ticks, connectivity,
 * screen-on and download-lock events, and each finished load all funnel into runValidate, which
 * does nothing unless running. validate2 starts a RefreshTask, and its callback picks a record and
 * either downloads at once or computes a delay. That delay comes from the record's age or from
 * retry tables chosen by error kind and retryCount. loadTask, refreshTask, retryCount and
 * errorSource are shared across these paths; dispose must run on the location's thread and posts
 * its teardown.
 */
package app.weather

import cache.RefreshTask
import cache.WeatherCacheRecord
import download.DownloadManager
import app.download.NetworkMonitor
import app.forecast.TaskFactory
import app.forecast.WeatherLoadTask
import app.forecast.WeatherLoadRequest
import app.location.LocationController
import platform.AppFlags
import platform.ScreenState
import app.reporting.Crashlytics as CrashReporter
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.logInfo
import rs.core.task.TaskEvent
import runtime.AppRuntime
import timer.RsTimer
import app.time.TimeUtils

/**
 * The LocationController supplies the thread dispose checks, the loader settings for every task
 * and the client item stamped into each request.
 */
class WeatherUpdater(private val location: LocationController) {
    companion object {
        @JvmField
        var debug = false
        // Retry delays in seconds, picked by retry count
        private val retryDelays = intArrayOf(1, 1, 5, 10, 20, 20 * 3, 20 * 15)
        /**
         * Starting value of intervals, used for every error kind except UnknownHostException until
         * setIntervals replaces it.
         */
        private val defaultRetryDelays = intArrayOf(5, 10, 60, 300, 900, 1800)
        @JvmField
        var pollIntervals: IntArray = intArrayOf(300, 600, 900, 1800)
        @JvmField
        var longPollIntervals: IntArray = intArrayOf(600, 1200, 2400)
    }

    /**
     * Copied into the request by each sendRequest; together with a valid location it makes
     * onCacheRecordLoadFinish look up a transient record first.
     */
    @JvmField
    var forceUpdate = false
    private var name: String? = null
    private var disposed = false
    private var running = false
    /**
     * Set only by setRequestOnMainThread; validate2 returns early until it is initialized.
     */
    private lateinit var request: WeatherLoadRequest
    /**
     * In-flight load, either started by sendRequest or adopted from TaskFactory; while it is
     * non-null validate2 does nothing, so one load is tracked at a time.
     */
    private var loadTask: WeatherLoadTask? = null
    /**
     * Pending cache read; results from a read that is no longer this exact reference are ignored.
     */
    private var refreshTask: RefreshTask? = null
    /**
     * Last seen connectivity; while enabled, only a change from this value triggers a validation.
     */
    private var online = false
    /**
     * Start of the 5-second window for validate2's loop check.
     */
    private var loopCheckStart: Long = 0
    private val scheduler = location.getThread()
    /**
     * Consecutive failures of one error kind, used as the index into the retry tables. It is reset
     * on success, on a change of error kind, on coming back online and when the request target
     * changes.
     */
    private var retryCount = 0
    /**
     * When false, computed delays are not armed, so only outside events would trigger validation.
     */
    private var useTimer = true
    private val timerLazy = lazy { createTimer() }
    private val timer: RsTimer by timerLazy
    /**
     * Counts down once per validation inside the window; only reaching exactly 0 triggers the loop
     * report, so it fires once per window.
     */
    private var loopCounter = 50
    /**
     * Time-stamped trail of messages since the last window reset, attached to the loop report.
     */
    private var log = ""
    /**
     * Error kind of the last result as returned by classifyErrorId; a different kind resets
     * retryCount before counting starts again.
     */
    private var errorSource = -1
    private var intervals = defaultRetryDelays
    /**
     * When false, connectivity is treated as always online, and every connectivity event
     * revalidates with retries reset.
     */
    private var enabled: Boolean = true

    private fun createTimer(): RsTimer {
        return RsTimer(1000)
    }

    private var lastTime: Long = AppRuntime.timeMs()

    private val connectivityListener: () -> Unit = {
        if (!enabled) {
            retryCount = 0
            if (debug) log("WeatherUpdater.onConnectivityAction(), not supported")
            runValidate()
        } else {
            // While enabled, only a real change matters. Going online resets retries, so the next
            // failure starts at the shortest delay.
            if (online != NetworkMonitor.isOnline()) {
                online = NetworkMonitor.isOnline()
                if (online) {
                    retryCount = 0
                }
                log("WeatherUpdater.onConnectivityAction(), end")
                runValidate()
            }
        }
    }
    private val screenListener: () -> Unit = {
        if (debug) log("WeatherUpdater, onScreenOn()")
        runValidate()
    }
    /**
     * Runs when a tracked load finishes: it detaches itself, clears loadTask so validate2 can
     * proceed, updates the retry state and then usually revalidates.
     */
    private val taskFinishListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            AppRuntime.mainThread.assertThread()
            if (debug) log("WeatherUpdater.onWeatherTaskFinish(), name=${getName()}, request...\n$request")
            val task = value.task as WeatherLoadTask
            task.onFinishSignal.removeListener(this)
            loadTask = null
            // A cancelled load leaves the retry state untouched; validation simply runs again.
            if (task.isCancelled) {
                if (debug) log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                runValidate()
                return
            }
            var errorId: String? = null
            // This local shadows the field; the field is compared below and only overwritten
            // afterwards.
            var errorSource = -1
            val error: RsError? = task.error
            if (error != null) {
                errorId = error.getId()
                log("errorId=$errorId")
            }
            errorSource = classifyErrorId(errorId)
            // Success (-1) or noConnection (2) while enabled resets retries. Any other error
            // counts up, starting from zero when its kind differs from the last one. Example: two
            // UnknownHostException results in a row give retryCount 1, then 2.
            if (errorSource == -1 || (errorSource == 2 && enabled)) {
                retryCount = 0
            } else {
                if (this@WeatherUpdater.errorSource != errorSource) {
                    retryCount = 0
                }
                retryCount++
            }
            this@WeatherUpdater.errorSource = errorSource
            // After noConnection no validation runs here. validate2 already stopped the timer, so
            // the next attempt waits for a connectivity, screen-on or lock event, or a new
            // request.
            if (errorSource != 2) {
                if (debug && errorSource != -1) {
                    log("WeatherUpdater.onWeatherTaskFinish(), errorSource=$errorSource")
                }

                runValidate()
            }
        }
    }

    /**
     * Timer event
     */
    private val tickListener = object : EventListener<RsTimer> {
        // Fires when a delay armed by scheduleDownload or handleBestWeatherRecordFound expires.
        override fun onEvent(value: RsTimer) {
            if (debug) log("WeatherUpdater.tick(), name=${getName()}")
            AppRuntime.mainThread.assertThread()
            runValidate()
        }
    }
    /**
     * Needed because validate2 returns early while DownloadManager is busy; a lock change gives it
     * another chance.
     */
    private val lockChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("WeatherUpdater.onInternetAccessLockChange()")
            runValidate()
        }
    }
    private var requestCount = 0L

    /**
     * Maps an error id to an error kind: null gives -1 (no error), UnknownHostException gives 1,
     * noConnection gives 2, and any other id gives 0.
     */
    private fun classifyErrorId(id: String?): Int {
        var result = -1
        when {
            id == null -> {
                result = -1
            }
            "java.net.UnknownHostException" == id -> {
                result = 1
            }
            "noConnection" == id -> {
                result = 2
            }
            else -> result = 0
        }
        return result
    }

    /**
     * Sends the message to the logger and appends it, stamped with clock time and milliseconds, to
     * the trail. The trail grows until validate2 starts a new window.
     */
    private fun log(message: String) {
        fun now(): Long {
            return TimeUtils.now()
        }
        logInfo(message)
        val ms = now()
        log += "" + TimeUtils.formatClock(ms) + "." + ms % 1000 + " " + message + "\n"
        return
    }

    /**
     * Stamps the current forceUpdate and client item into the shared request and starts a new load
     * with the location loader's settings. The task is stored in loadTask, which blocks further
     * validation until taskFinishListener clears it.
     */
    private fun sendRequest() {
        AppRuntime.mainThread.assertThread()
        val request = request
        if (debug) log("WeatherUpdater.sendRequest(), name=${this.name}, request...\n$request, retryCount=$retryCount")
        ++requestCount
        request.forceUpdate = forceUpdate
        request.clientItem = location.clientItem
        val task = WeatherLoadTask(request)
        task.setSettings(location.loader.settings)
        task.name = "${task.name}, from WeatherUpdater.sendRequest()"
        loadTask = task
        task.onFinishSignal.addListener(taskFinishListener)
        task.start()
    }

    /**
     * A request for the same location, provider and station keeps retries and the loop window. A
     * load already in flight stays in loadTask, so the new request is validated only after that
     * load finishes.
     */
    private fun setRequestOnMainThread(request: WeatherLoadRequest) {
        if (this::request.isInitialized) {
            val previousRequest = this.request
            if (previousRequest.getLocationId() != request.getLocationId() || previousRequest.getProviderId() != request.getProviderId() || previousRequest.getStationId() != request.getStationId()) {
                // a different request restarts the infinite loop check
                retryCount = 0
                val inifiniteLoopCheckStart = AppRuntime.timeMs()
                loopCheckStart = inifiniteLoopCheckStart
                loopCounter = 50
                if (debug) log("setRequest(), inifiniteLoopCheckStart=" + TimeUtils.formatDateTime(inifiniteLoopCheckStart) + ", infiniteLoopCounter=" + loopCounter)
            }
        }
        this.request = request
        // A cache read still pending belongs to the previous request and is dropped.
        refreshTask = null
        if (debug) log("WeatherUpdater.setRequest(), main thread, locationId=" + request.getLocationId())
        runValidate()
    }

    /**
     * Acts only on a real change, so listeners are never added twice. Turning on registers the
     * tick, connectivity, screen-on and lock listeners and validates at once. Turning off stops
     * the timer and removes them all.
     */
    private fun validateOnMainThread(value: Boolean) {
        AppRuntime.mainThread.assertThread()
        if (debug) log("WeatherUpdater.validate(), run(), b=" + value + ", name=" + this.getName())
        if (running == value) {
            return
        }
        running = value
        if (value && useTimer) {
            this.timer.tickEvent.addListener(tickListener)
        } else {
            this.timer.stop()
            if (this.timer.tickEvent.hasListener(tickListener)) {
                this.timer.tickEvent.removeListener(tickListener)
            }
        }
        if (value) {
            NetworkMonitor.connectivityEvent.addListener(connectivityListener)
            ScreenState.screenOnEvent.addListener(screenListener)
            // Online is sampled now so the first connectivity event compares against the current
            // state; when disabled it is forced to true.
            online = NetworkMonitor.isOnline()
            if (!enabled) {
                online = true
            }
            DownloadManager.lockEvent.addListener(lockChangeListener)
            runValidate()
        } else {
            NetworkMonitor.connectivityEvent.removeListener(connectivityListener)
            // Dropping the cache read makes its late result fail the identity check in
            // onCacheRecordLoadFinish.
            refreshTask = null
            ScreenState.screenOnEvent.removeListener(screenListener)
            DownloadManager.lockEvent.removeListener(lockChangeListener)
        }
    }

    /**
     * Every event ends up here; nothing happens unless running.
     */
    private fun runValidate() {
        if (!running) {
            return
        }
        validate2()
        return
    }

    /**
     * Returns while the download manager is busy, no request is set, or a load or cache read is
     * pending. Otherwise it adopts a matching running load or starts a RefreshTask whose result
     * reaches onCacheRecordLoadFinish. Once a request exists, the timer is stopped before these
     * checks, so a stale delay cannot fire while a step is pending.
     */
    private fun validate2(): Unit {
        AppRuntime.mainThread.assertThread()
        val currentTime: Long = AppRuntime.timeMs()
        // Counts validations within 5 seconds to detect an infinite loop
        if (currentTime - loopCheckStart <= 5000 && currentTime - loopCheckStart >= 0) {
            loopCounter--
            val c = loopCounter
            if (debug) log("c=" + c + ", inifiniteLoopCheckStart=" + TimeUtils.formatDateTime(loopCheckStart) + ", ms=" + currentTime)
            // The window starts at 50, so the 50th validation within 5 seconds of the reset
            // triggers this. It records the state and the tail of the trail, and throws only when
            // the app flags enable the check with a limit above 25.
            if (loopCounter == 0) {
                val forwarder = CrashReporter.forwarder
                forwarder.setStringKey("name", name)
                forwarder.setStringKey("request", "" + request)
                forwarder.setStringKey("inifiniteLoopCheckStart", TimeUtils.formatDateTime(loopCheckStart))
                forwarder.setLongKey("ms", currentTime)
                var ll = log
                val length = 1018
                // Keeps the last 1018 characters: a 1500-character trail gives start 482 and
                // characters 482 to 1499, prefixed with [cut].
                if (ll.length > length) {
                    val diff = ll.length - length
                    var start = maxOf(0, diff)
                    ll = ll.substring(start, start + length)
                    ll = "[cut]$ll"
                }
                forwarder.setStringKey("loopLog", ll)

                if (AppFlags.isInfiniteLoopCheck() && AppFlags.infiniteLoopLimit() > 25) {
                    throw IllegalStateException("Infinite loop")
                }
            }

        } else {
            // Outside the window, or if the clock moved backwards, a new window begins at 50 and
            // the trail is cleared.
            if (debug) log("infiniteLoopCheckStart reset, name=${this.name}")
            loopCheckStart = currentTime
            loopCounter = 50

            log = ""
        }
        if (debug) log("WeatherUpdater.validate(), name=${this.name}, running=$running, name=${getName()}, weatherLoadTask=$loadTask")
        if (!running) {
            if (debug) log("skip a")
            return
        }
        if (DownloadManager.isBusy()) {
            return
        }
        if (!this::request.isInitialized) {
            return
        }

        if (debug) log("validate(), request...\n" + this.request)
        val locationId = request.getLocationId()
        timer.stop()
        if (this.loadTask != null) {
            if (debug) log("skip d")
            return
        }
        if (refreshTask != null) {
            return
        }
        // Reuses a load already running for the same location, cache key, provider and settings
        // instead of starting a duplicate. The finish listener is added only if it is missing.
        val task = TaskFactory.findRunningTask(locationId, request.getCacheKey(), request.getProviderId(), this.location.loader.settings)
        if (task != null) {
            if (task.isFinished) {
                throw IllegalStateException("Task is already finished")
            }
            if (!task.onFinishSignal.hasListener(taskFinishListener)) {
                task.onFinishSignal.addListener(taskFinishListener)
            }
            loadTask = task
            if (debug) log("skip e")
            return
        }
        // With nothing pending, the cache is read first to decide whether a download is due.
        val task2 = RefreshTask(request)
        task2.setSettings(location.loader.settings)
        task2.setOnFinishCallbackFun(this::onCacheRecordLoadFinish)
        refreshTask = task2
        task2.start()
    }

    /**
     * Turns a cache record into either an immediate sendRequest or a timer delay; pending is set
     * only on the immediate paths. Example: downloadGmt T, delaySec 900 and now T+300000 give
     * nextDownloadGmt T+900000 and a 600000 ms timer.
     */
    private fun scheduleDownload(record: WeatherCacheRecord) {
        val gmtNow = TimeUtils.nowGmt()
        var nextDownloadGmt = 0L
        var downloadGmt = 0L

        val request = this.request
        if (debug) log("record.getDownloadTime()=${record.getDownloadTime()}")
        request.setPending(false)
        // A record with no download time but an error is reported and rejected. With neither,
        // nextDownloadGmt stays 0 and a request is sent at once.
        if (record.getDownloadTime() == null) {
            val error = record.error
            if (error != null) {
                val forwarder = CrashReporter.forwarder
                forwarder.setStringKey("error", "" + error)
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }
        if (record.getDownloadTime() != null) {
            val delaySec = record.getDelaySec()
            val cacheProviderId = record.getProviderId()
            val cacheStationId = record.stationId
            if (cacheProviderId != request.getCacheProviderId() || cacheStationId != request.getStationId()) {
                // the cached record belongs to another provider or station
                if (debug) log("before sendRequest(), cacheProviderId=${cacheProviderId}, request.providerId=${request.getProviderId()}, cacheStationId=${cacheStationId}, request.stationId=${request.getStationId()}")
                request.setPending(true)
                sendRequest()
                return
            }
            downloadGmt = record.getDownloadGmt()
            // A zero download time is taken as now, which puts the next attempt one full delay
            // ahead.
            if (downloadGmt == 0L) {
                downloadGmt = TimeUtils.nowGmt()
            }
            val error = record.error
            if (error == null) {
                // A download time later than now sends a request at once.
                if (downloadGmt > gmtNow) {
                    request.setPending(true)
                    sendRequest()
                    return
                }
                nextDownloadGmt = downloadGmt + delaySec * 1000
            } else {
                // we have an error here
                var delaySec: Int
                val errorSource = classifyErrorId(error.getId())
                if (this.errorSource != errorSource) {
                    retryCount = 0
                    this.errorSource = errorSource
                }
                // UnknownHostException uses the fixed retryDelays table; other errors use
                // intervals. retryCount 0 and 1 both take index 0, and higher counts use
                // retryCount-1, clamped to the last entry. With defaultRetryDelays, retryCount 3
                // gives 60 s and retryCount 9 gives 1800 s.
                val intervals = if (errorSource == 1) retryDelays else this.intervals
                if (retryCount == 0) {
                    delaySec = intervals[0]
                } else {
                    var m = retryCount - 1
                    if (m > intervals.size - 1) {
                        m = intervals.size - 1
                    }
                    delaySec = intervals[m]
                }
                nextDownloadGmt = downloadGmt + delaySec * 1000L
            }
        }
        if (nextDownloadGmt == 0L) {
            if (debug) log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            sendRequest()
        } else {
            val delay = nextDownloadGmt - gmtNow
            if (debug) log("WeatherUpdater.validate(), name=${this.getName()}, delay=${delay / 1000 / 60} min, delay=" + delay + ", nextDownloadGmt=" + TimeUtils.formatDateTime(nextDownloadGmt) + ", gmt=" + TimeUtils.formatGmt(TimeUtils.nowGmt()) + ", downloadTime=" + TimeUtils.formatDateTime(downloadGmt) + ", downloadTimeText=${record.getDownloadTime()}, httpCacheAgeSec=0")
            // A due or overdue time sends at once. Otherwise the timer calls tickListener after
            // delay milliseconds, and validation starts over.
            if (delay <= 0) {
                if (debug) log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay)
                request.setPending(true)
                sendRequest()
                return
            }
            if (useTimer) {
                timer.setDelay(delay)
                timer.start()
            }
        }
    }

    /**
     * Prefers the transient record only when it is updated, otherwise the cached one; no record at
     * all means an immediate request. An updated record, or one still inside
     * request.downloadDelay, only arms the timer; anything else goes through scheduleDownload.
     */
    private fun handleBestWeatherRecordFound(cachedRecord: WeatherCacheRecord?, transientRecord: WeatherCacheRecord?) {
        if (!running) {
            return
        }
        val bestRecord: WeatherCacheRecord?
        if (transientRecord != null && transientRecord.isUpdated) {
            bestRecord = transientRecord
        } else {
            bestRecord = cachedRecord
        }
        if (bestRecord == null) {
            log("WeatherUpdater, best-record is null")
            sendRequest()
            return
        }
        val gmtNow = TimeUtils.nowGmt()
        if (debug) log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=$bestRecord")
        val downloadGmt = bestRecord.getDownloadGmt()
        var nextDownloadGmt = downloadGmt + bestRecord.getDelaySec() * 1000
        var updated = bestRecord.isUpdated
        if (debug) log("updated=$updated, downloadDelay=${request.downloadDelay}")
        if (!updated) {
            // downloadDelay is added in milliseconds. Example: downloadGmt T, downloadDelay 600000
            // and now T+120000 give nextDownloadGmt T+600000, so the record counts as updated and
            // the timer waits 480 s.
            if (request.downloadDelay != 0L && !TimeUtils.isNaNTime(downloadGmt)) {
                nextDownloadGmt = downloadGmt + request.downloadDelay
                if (gmtNow < nextDownloadGmt) {
                    log("WeatherUpdater, updated is true because of downloadDelay")
                    updated = true
                }
            }
        }
        if (updated) {
            if (downloadGmt == 0L) throw IllegalStateException("downloadGmt is NaN")
            var delay = nextDownloadGmt - gmtNow
            log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=${delay/1000L} sec, bestWeatherRecord.locationId=${bestRecord.getLocationId()}")
            // When debug is set, a negative delay is reported and replaced by five minutes.
            if (debug && delay < 0) {
                var forwarder = CrashReporter.forwarder
                forwarder.setLongKey("delay", delay)
                forwarder.setStringKey("gmtNow", TimeUtils.formatDateTime(gmtNow))
                forwarder.setStringKey("downloadGmt", TimeUtils.formatDateTime(downloadGmt))
                forwarder.setStringKey("nextDownloadGmt", TimeUtils.formatDateTime(nextDownloadGmt))
                forwarder.setLongKey("bestWeatherRecord.getExpireAgeSec()", bestRecord.expireAgeSec)
                forwarder.recordException(IllegalStateException("WeatherUpdater, delay < 0"))
                delay = 5 * 60 * 1000L
            }
            if (useTimer) {
                timer.setDelay(delay)
                timer.start()
            }
            return
        } else {
            scheduleDownload(bestRecord)
        }
    }

    private fun onCacheRecordLoadFinish(e: TaskEvent) {
        val recordLoader = e.task as RefreshTask
        // Drops results from a cache read that was replaced or cleared, and any result arriving
        // after running was turned off.
        if (recordLoader !== refreshTask || !running) return
        val record = recordLoader.record
        if (debug) log("WeatherUpdater.OnCacheRecordReady(), record.providerId=${record?.getProviderId()}, request.providerId=${request.getProviderId()}")
        // refreshTask stays set during the transient lookup, so validate2 keeps returning early.
        // The callback continues only if this same read is still current.
        if (this.location.isValid() && forceUpdate) {
            this.location.getLocationManager()
            val cacheKey = request.getCacheKey()
            if (debug) log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
            TaskFactory.findBestTransientRecord(cacheKey) {
                if (refreshTask === recordLoader) {
                    refreshTask = null
                    handleBestWeatherRecordFound(record, it as WeatherCacheRecord?)
                }
            }
            return
        }
        // The read is done: a record is scheduled, while no record means an immediate request.
        refreshTask = null
        if (record != null) {
            // static record
            scheduleDownload(record)
            return
        }
        sendRequest()
        return
    }

    /**
     * Turns running off and detaches from any in-flight load, so its finish no longer reaches this
     * updater.
     */
    private fun stopTask() {
        validateOnMainThread(false)
        val task = loadTask
        if (task != null) {
            task.onFinishSignal.removeListener(taskFinishListener)
            loadTask = null
            return
        }
    }

    /**
     * Changes only how connectivity events are handled and triggers no validation; disabling
     * forces online to true.
     */
    fun setEnabled(value: Boolean) {
        AppRuntime.mainThread.assertThread()
        if(enabled == value) return
        enabled = value
        online = if(value) NetworkMonitor.isOnline() else true
    }

    /**
     * Applied in a block scheduled on the main thread; that block does nothing once dispose has
     * set disposed.
     */
    fun setRunning(value: Boolean) {
        AppRuntime.mainThread.scheduleOnce {
            if (disposed) return@scheduleOnce
            validateOnMainThread(value)
        }
    }

    fun setName(name: String?) {
        this.name = name
    }

    fun setRequest(inputRequest: WeatherLoadRequest) {
        AppRuntime.mainThread.scheduleOnce {
            setRequestOnMainThread(inputRequest)
        }
    }

    /**
     * Replaces the retry table for errors other than UnknownHostException; it takes effect the
     * next time scheduleDownload handles an error.
     */
    fun setIntervals(value: IntArray) {
        AppRuntime.mainThread.assertThread()
        intervals = value
    }

    /**
     * disposed is set at once, so setRunning blocks that run later do nothing. The teardown
     * through stopTask is posted to the main thread.
     */
    fun dispose() {
        scheduler.assertThread()
        disposed = true
        AppRuntime.mainThread.post {
            stopTask()
        }
        if (debug) log("WeatherUpdater.dispose(), name=${this.name}")
    }

    fun getName(): String? {
        return name
    }
}
