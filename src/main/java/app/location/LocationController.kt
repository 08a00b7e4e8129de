/*
 * Keeps one selected location in two halves. Main-thread fields (currentId, mainInfo, ready) hold
 * what was asked for and resolved. GL-thread fields (locationId, previousInfo and the flags) hold
 * what is shown. selectLocation and the manager listener run on the main thread: they resolve the
 * id through the LocationManager and LocationInfoCache, then post a closure to the GL thread
 * controller that takes the result over and publishes. Changes collect in a lazily created
 * LocationDelta2, which publishDelta fires once through changeEvent. Each posted closure first
 * checks disposed, because dispose can run while closures are still queued.
 */
package app.location

import app.geometry.AstroCalc
import app.location.ServerLocationInfo as LocationProps
import app.weather.LocationWeather
import app.weather.RefreshFlags
import config.AppFlags
import flags.FeatureFlags
import geometry.Platform
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.log
import rs.core.thread.ThreadController
import app.time.TimeUtils
import yo.core.options.CoreOptions

class LocationController(private val locationManager: LocationManager, @JvmField val clientItem: String) {
    @JvmField
    val clientItemId: String = clientItem

    /**
     * Construction fails if the platform has no GL thread controller; every GL-side getter checks
     * the calling thread against it.
     */
    private val threadController: ThreadController =
            Platform.glThreadController() ?: throw NullPointerException("threadController is null")
    /**
     * Main-thread selection, stored in normalized form by setCurrentId before it is resolved.
     */
    private var currentId: String? = null
    /**
     * Info resolved on the main thread; while it is held, locationEvent stays attached to its
     * changeEvent and is moved whenever it is replaced.
     */
    private var mainInfo: LocationInfo? = null

    @JvmField
    val loader: LocationWeather = LocationWeather(this)
    /**
     * Created on first use in isNearby and reused by setting its time before each computation.
     */
    val sunMoonStateComputer: AstroCalc by lazy { createCalculator() }

    /**
     * Main-thread value read by isValid: true only when the selection is "#home" and the manager
     * is enabled; selectLocation also requires the home and feature flags.
     */
    private var ready = false
    private var locationId: String? = null
    private var homeFlag = false
    /**
     * GL-side id as resolved by the manager, returned by getPendingId.
     */
    private var overrideId: String? = null
    /**
     * GL-side snapshot returned by getMainInfo. It is always a new LocationInfo filled by
     * copyFrom, never the main-thread object itself.
     */
    private var previousInfo: LocationInfo? = null
    /**
     * Copied from the main-thread ready value and read by isInitialized; it decides whether
     * getOverrideId may use locationOverride.
     */
    private var delayed = false
    private var firstLoad = false
    private var animated = false
    private var latencyDelta = 0f
    /**
     * Changes waiting to be published, or null when none wait; getPendingDelta creates it and
     * publishDelta hands it out and resets it.
     */
    private var pendingDelta: LocationDelta2? = null
    private var disposed = false
    private var locationOverride: String? = null

    private fun createCalculator(): AstroCalc {
        return AstroCalc()
    }

    private val locationEvent =
            object : EventListener<Event> {
                override fun onEvent(value: Event) {
                    onLocationDelta(value)
                }

                // Runs on the main thread when the held info changes. It uses the default latency
                // for an automatic home location and the measured value otherwise, queues the GL
                // update, and then tells the loader.
                fun onLocationDelta(e0: Event) {
                    Platform.mainThreadController().checkThread()
                    val eventDelta = (e0 as DeltaEvent).delta as LocationDelta
                    if (isDisposed()) return

                    val myMainInfo = getCurrentInfo()
                    if (myMainInfo == null) error("myMainInfo is null")

                    val latency = if (isHomeMainInfo(getCurrentId() ?: error("Required value was null."))) {
                        TimeUtils.getDefaultLatency()
                    } else myMainInfo.getMeasuredValue()

                    // When the caller owns the GL controller, the info itself is handed over;
                    // otherwise the closure gets its copy().
                    val deltaInfo =
                            if (threadController.isOwner()) myMainInfo else myMainInfo.copy()

                    deltaInfo.seal()

                    threadController.post {
                        if (isDisposed()) return@post

                        setLatencyDelta(latency)
                        // Copies only when the snapshot is a different object, so a shared
                        // instance is never copied onto itself; with no snapshot nothing happens.
                        if (getMainInfo() != deltaInfo) {
                            getMainInfo()?.copyFrom(deltaInfo)
                        }
                        onSettled()
                    }

                    loader.onLocationChanged(eventDelta)
                }
            }

    private val managerEvent =
            object : EventListener<DeltaEvent> {

                override fun onEvent(value: DeltaEvent) {
                    onLocationManagerDelta(value)
                }

                // Acts only when the manager reports a changed id or selection. It re-resolves
                // currentId, moves the info listener if the resolved info differs, and posts the
                // new state in the same way as selectLocation.
                fun onLocationManagerDelta(e1: DeltaEvent) {
                    Platform.mainThreadController().checkThread()
                    if (isDisposed()) return
                    val eventDelta = e1.delta as LocationManagerDelta

                    log(
                            "Location.onLocationManagerChange(), eventDelta...\n$eventDelta, id=${getCurrentId()}"
                    )

                    if (!eventDelta.isIdChanged() && !eventDelta.isSelectionChanged()) return

                    val id = getLocationManager().resolveId(getCurrentId()) ?: error("Required value was null.")
                    val resolvedInfo =
                            LocationInfoCache.find(id)
                                    ?: error("LocationInfo not found, id=$id")

                    if (getCurrentInfo() != resolvedInfo) {
                        getCurrentInfo()?.changeEvent?.removeListener(locationEvent)
                        resolvedInfo.changeEvent.addListener(locationEvent)
                        mainInfo = resolvedInfo
                    }

                    // Unlike selectLocation, this ready value does not check AppFlags or
                    // FeatureFlags.
                    val homeReady = "#home" == getCurrentId() && locationManager.isEnabled()
                    ready = homeReady

                    val locationOverride = locationManager.lastGeoLocation.locationId
                    val firstLoad = getLocationManager().infoDownloader.hasPendingLocation()
                    val animate = isHomeMainInfo(getCurrentId() ?: error("Required value was null."))
                    val deltaLatency = if (animate) TimeUtils.getDefaultLatency() else resolvedInfo.getMeasuredValue()
                    // Home when the resolved id is literally "#home" or equals the manager's home
                    // id.
                    val deltaHome = resolvedInfo.getId() == "#home" || resolvedInfo.getId() == locationManager.getHomeId()
                    val deltaInfo = if (threadController.isOwner()) resolvedInfo else resolvedInfo.copy()

                    deltaInfo.seal()

                    threadController.post {
                        if (isDisposed()) return@post

                        setAnimated(animate)
                        setLatencyDelta(deltaLatency)
                        setHome(deltaHome)
                        overrideId = id

                        // Later copyFrom calls in onLocationDelta write into this GL-owned object.
                        previousInfo = LocationInfo(LocationProps()).apply { copyFrom(deltaInfo) }

                        setDelayed(homeReady)
                        this@LocationController.locationOverride = locationOverride
                        setFirstLoad(firstLoad)

                        // Sets both flags from this event, replacing whatever an unpublished delta
                        // held for them.
                        getPendingDelta().idChanged = eventDelta.isIdChanged()
                        getPendingDelta().selectionChanged = eventDelta.isSelectionChanged()
                        publishDelta()
                    }
                    // Called at once on the main thread, without waiting for the posted closure.
                    loader.reloadLocation()
                }
            }

    private val weatherEvent =
            object : EventListener<Event> {
                override fun onEvent(value: Event) {
                    onWeatherDelta(value)
                }

                // Runs on the GL thread. If a weather change is already pending, the two are
                // merged into one refreshAll request instead of the newer one replacing the older.
                fun onWeatherDelta(e2: Event) {
                    threadController.checkThread()

                    var weatherDelta = (e2 as DeltaEvent).delta as RefreshFlags
                    if (getPendingDelta().weatherDelta != null) {
                        weatherDelta = RefreshFlags().apply { refreshAll = true }
                    }
                    getPendingDelta().weatherDelta = weatherDelta

                    publishDelta()
                }
            }

    /**
     * Once initialized, returns the geolocation id captured at selection. If that id is null or
     * the controller is not initialized, it falls back to the parent of the shown info, and
     * returns null when there is none.
     */
    fun getOverrideId(): String? {
        threadController.checkThread()
        if (isInitialized()) {
            locationOverride?.let {
                return it
            }
        }
        getMainInfo()?.getParentOrNull()?.getId()?.let {
            return it
        }
        return null
    }

    fun getThread(): ThreadController = threadController

    fun getLatencyDelta(): Float = latencyDelta

    private fun onSettled() {
        threadController.checkThread()

        getPendingDelta().settled = true
        publishDelta()
    }

    fun isAnimated(): Boolean = this.animated

    fun isDisposed(): Boolean = this.disposed

    @JvmField
    val changeEvent: EventSignal<Any?> = EventSignal()

    /**
     * True after a GL update whose main-thread ready value was true; clearSelection resets it.
     */
    fun isInitialized(): Boolean {
        threadController.checkThread()
        return this.delayed
    }

    fun isHome(): Boolean = this.homeFlag

    fun isValid(): Boolean {
        Platform.mainThreadController().checkThread()
        return this.ready
    }

    /**
     * Sets the calculator to timeMillis and reports whether the elevation computed for the shown
     * coordinates is below zero; with no shown info it returns false.
     */
    fun isNearby(timeMillis: Long): Boolean {
        threadController.checkThread()

        val mainInfo = getMainInfo() ?: return false

        val d = mainInfo.getCoordinates()

        sunMoonStateComputer.setTime(timeMillis)
        return sunMoonStateComputer.computePosition(d).elevation < 0.0
    }

    fun isFirstLoad(): Boolean {
        threadController.checkThread()
        return this.firstLoad
    }

    /**
     * Main-thread entry point. Selecting the current normalized id again only queues glCallback on
     * the GL thread. Otherwise it stores the id, subscribes to manager changes once, resolves and
     * swaps the info listener, and posts the GL update. glCallback runs at the end of that
     * closure, or earlier if the controller is disposed or already shows this id.
     */
    fun selectLocation(locationId: String, glCallback: () -> Unit = {}) {
        Platform.mainThreadController().checkThread()

        val newId = LocationIds.normalize(locationId)

        if (getCurrentId() == newId) { // Already selected
            threadController.post(glCallback)
            return
        }

        // Kept so the selection can be restored if the resolved info turns out to have no server.
        val previousId = currentId
        setCurrentId(newId)

        if (!subscribed) {
            subscribed = true
            locationManager.managerSignal.addListener(managerEvent)
        }

        val id = locationManager.resolveId(getCurrentId())
                ?: throw RuntimeException("resolvedId is null")

        val resolvedInfo = LocationInfoCache.find(id)

        val ready = "#home" == getCurrentId()
                && locationManager.isEnabled()
                && AppFlags.isHomeSupported()
                && FeatureFlags.isEnabled()

        val firstLoad = locationManager.infoDownloader.hasPendingLocation()
        val locationOverride = locationManager.lastGeoLocation.locationId

        // Only an info that exists and reports no server aborts the selection. A missing info
        // passes, and the GL side then gets a null snapshot. The id is restored before error
        // throws.
        if (resolvedInfo?.hasServer() == false) {
            currentId = previousId
            error("Location.select(), mainInfo is incomplete, id=$id, skipped")
        }
        this.ready = ready

        getCurrentInfo()?.changeEvent?.removeListener(locationEvent)
        mainInfo = resolvedInfo
        getCurrentInfo()?.changeEvent?.addListener(locationEvent)

        val skipDelay = isHomeMainInfo(getCurrentId() ?: error("Required value was null."))
        val isHomeId = resolvedInfo != null
                && (resolvedInfo.getId() == "#home"
                || resolvedInfo.getId() == locationManager.getHomeId())

        // Default latency for an automatic home location or when nothing resolved; otherwise the
        // info's measured value.
        val latency = if (skipDelay || resolvedInfo == null) {
            TimeUtils.getDefaultLatency()
        } else resolvedInfo.getMeasuredValue()

        val deltaInfo = if (threadController.isOwner() || resolvedInfo == null) resolvedInfo else resolvedInfo.copy()
        deltaInfo?.seal()

        threadController.post {
            if (disposed) {
                glCallback()
                return@post
            }
            // The GL side stores and compares the argument as passed, while the main-thread check
            // above compares the normalized id.
            if (getLocationId() == locationId) {
                glCallback()
                return@post
            }

            this.locationId = locationId
            setAnimated(skipDelay)
            setLatencyDelta(latency)
            setHome(isHomeId)
            overrideId = id

            // Adds weatherEvent at most once across selections; clearSelection and dispose remove
            // it.
            if (!loader.getRefreshRequestedEvent().hasListener(weatherEvent)) {
                loader.getRefreshRequestedEvent().addListener(weatherEvent)
            }

            // Null when nothing was resolved, so getMainInfo then returns null.
            previousInfo = deltaInfo?.let { LocationInfo(LocationProps()).apply { copyFrom(it) } }

            setDelayed(ready)
            this.locationOverride = locationOverride
            setFirstLoad(firstLoad)

            getPendingDelta().selectionChanged = true
            getPendingDelta().stateChanged = true

            publishDelta()
            glCallback()
        }

        loader.reloadLocation()
    }

    fun requireCurrentId(): String = getLocationId() ?: error("Required value was null.")

    fun requireMainInfo(): LocationInfo = getMainInfo() ?: error("Required value was null.")

    fun requireCurrentInfo(): LocationInfo = getCurrentInfo() ?: error("Required value was null.")

    /**
     * GL-thread reset of the shown state. The main-thread currentId, mainInfo and manager
     * subscription are left as they are.
     */
    fun clearSelection() {
        threadController.checkThread()

        locationId = null
        overrideId = null

        if (getMainInfo() != null) previousInfo = null
        if (loader.getRefreshRequestedEvent().hasListener(weatherEvent))
            loader.getRefreshRequestedEvent().removeListener(weatherEvent)

        delayed = false
        firstLoad = false
        locationOverride = null

        getPendingDelta().selectionChanged = true
        getPendingDelta().stateChanged = true

        publishDelta()
    }

    fun getParentInfo(): LocationInfo? = getMainInfo()?.getParentOrNull()

    fun selectDeferred(locationId: String) {
        selectAsync(locationId) {}
    }

    /**
     * Posts to the main thread, so it can be called from another thread; selectDeferred passes an
     * empty callback.
     */
    fun selectAsync(locationId: String, glCallback: () -> Unit) {
        Platform.mainThreadController().post { selectLocation(locationId, glCallback) }
    }

    fun setAnimated(value: Boolean) {
        this.animated = value
    }

    fun setHome(value: Boolean) {
        homeFlag = value
    }

    fun setLatencyDelta(value: Float) {
        this.latencyDelta = value
    }

    /**
     * With nothing pending it returns without firing. Otherwise it detaches the delta before
     * firing, so a listener that records new changes starts a fresh delta instead of changing the
     * one being delivered.
     */
    fun publishDelta() {
        threadController.checkThread()

        val delta = this.pendingDelta ?: return
        val event = DeltaEvent(Event.empty, delta)
        this.pendingDelta = null

        changeEvent.fire(event)
    }

    private var subscribed = false

    /**
     * True only for the literal "#home" id whose resolved info is cached and automatic, subject to
     * the home option check. Throws if the manager cannot resolve the id.
     */
    private fun isHomeMainInfo(locationId: String): Boolean {
        Platform.mainThreadController().checkThread()

        val resolvedId = locationManager.resolveId(locationId) ?: error("Required value was null.")
        val info = LocationInfoCache.find(resolvedId)

        return locationId == "#home"
                && info != null && info.isAuto()
                && (CoreOptions.getHomeOption() != false || CoreOptions.getHomeOption() == true)
    }

    /**
     * GL thread only. Sets disposed so queued closures return early, detaches weather and disposes
     * the loader, then posts removal of the main-thread listeners.
     */
    fun dispose() {
        threadController.checkThread()
        disposed = true
        loader.getRefreshRequestedEvent().removeListener(weatherEvent)
        loader.dispose()

        Platform.mainThreadController().post {
            notifyLocationChange()
        }
    }

    fun getPendingDelta(): LocationDelta2 {
        return pendingDelta ?: LocationDelta2().also {
            pendingDelta = it
        }
    }

    fun getLocationId(): String? {
        threadController.checkThread()
        return this.locationId
    }

    /**
     * Returns the GL-side snapshot, not the main-thread mainInfo.
     */
    fun getMainInfo(): LocationInfo? {
        threadController.checkThread()
        return previousInfo
    }

    fun getLocationManager(): LocationManager = locationManager

    fun getCurrentId(): String? {
        Platform.mainThreadController().checkThread()
        return this.currentId
    }

    fun getCurrentInfo(): LocationInfo? {
        Platform.mainThreadController().checkThread()
        return this.mainInfo
    }

    /**
     * Uses the resolved info's id when there is one; before resolution it asks the manager to
     * resolve currentId.
     */
    fun getEffectiveId(): String? {
        Platform.mainThreadController().checkThread()

        return if (getCurrentInfo() == null) {
            locationManager.resolveId(getCurrentId())
        } else getCurrentInfo()?.getId()
    }

    fun getPendingId(): String? {
        threadController.checkThread()
        return overrideId
    }

    private fun notifyLocationChange() {
        getCurrentInfo()?.changeEvent?.removeListener(locationEvent)
        if (subscribed)
            locationManager.managerSignal.removeListener(managerEvent)
    }

    /**
     * Throws on null; require throws IllegalArgumentException when shortId returns an empty
     * string.
     */
    private fun setCurrentId(value: String?) {
        val id = value ?: error("Required value was null.")
        require(LocationIds.shortId(id) != "")
        currentId = id
    }

    private fun setDelayed(flag: Boolean) { delayed = flag }
    private fun setFirstLoad(flag: Boolean) { firstLoad = flag }

    /** The weather of the selected location: current and forecast. */
    val weather: LocationWeather
        get() = loader

    /** The info of the shown location. */
    fun mainLocation(): LocationInfo = requireMainInfo()

    /** The changes to publish next. */
    fun changes(): LocationDelta2 = getPendingDelta()

    /**
     * Publishes whatever changes() has collected.
     */
    fun apply() = publishDelta()
    /** The selected location's id on the GL thread. */
    val id: String?
        get() = getLocationId()

    val onChange: EventSignal<Any?>
        get() = changeEvent

    /** The location's info, which must be known. */
    fun getInfo(): LocationInfo = requireNotNull(getMainInfo())


    /**
     * Throws IllegalArgumentException through requireNotNull when nothing is shown.
     */
    fun requireInfo(): LocationInfo = getInfo()

    fun getWeatherController(): LocationWeather = weather
}
