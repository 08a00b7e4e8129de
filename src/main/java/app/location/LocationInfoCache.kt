/*
 * Keeps a process-wide map of LocationInfo objects by id and turns their individual change events
 * into batched notifications. add2 stores a location, subscribes deltaListener to its changeEvent
 * and fires savedEvent; remove2 unsubscribes it, deletes the entry and fires removedEvent. Each
 * delta a location publishes through apply() is queued in pendingDeltas, and the validator
 * DeferredAction is scheduled. When that runs, flushDeltas wraps the queue in an InfoDeltas and
 * dispatches it on changeEvent. Many lookup methods are plain aliases of find, getCache, add2 and
 * flushDeltas.
 */
package app.location

import geometry.Platform
import app.reporting.Crashlytics as CrashReporter
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.event.EventSignal
import rs.core.log
import rs.core.thread.DeferredAction
import util.PathUtils
import app.location.LocationDelta as LocationInfoDelta

object LocationInfoCache {

    var changeEvent: EventSignal<Any?>
        private set
    @JvmField
    var savedEvent: EventSignal<Any?>
    @JvmField
    var removedEvent: EventSignal<Any?>
    private val cache: MutableMap<String, LocationInfo>
    /**
     * While false, ensureLoaded does nothing.
     */
    private var ready = false
    private var pending = false
    val validator: DeferredAction
    private var pendingDeltas = mutableListOf<LocationInfoDelta>()
    /**
     * Runs for each location's apply(). It queues the delta and asks the validator to flush later,
     * so several applies before the deferred run produce one batch.
     */
    private val deltaListener: EventListener<Any?> = EventListener {
        ensureLoaded()
        val deltaData = (it as DeltaEvent).data as LocationInfoDelta
        this.pendingDeltas.add(deltaData)
        this.validator.schedule()
    }

    init {
        this.changeEvent = EventSignal()
        this.savedEvent = EventSignal()
        this.removedEvent = EventSignal()
        this.cache = mutableMapOf()
        this.ready = false
        // Deferred runs go through the platform thread controller and call onValidate.
        this.validator = DeferredAction(::onValidate, "LocationInfoCache", Platform.threadController())
        this.pendingDeltas = mutableListOf()
        ensureLoaded()
    }

    /**
     * Only when ready is set does it ask the thread controller's deferrer to flush.
     */
    private fun ensureLoaded() {
        if (!this.ready) {
            return
        }
        Platform.threadController().deferrer.scheduleFlush()
    }

    private fun onValidate() {
        flushDeltas()
    }

    @JvmStatic
    fun getCache(): MutableMap<String, LocationInfo> {
        this.ensureLoaded()
        return this.cache
    }

    /**
     * Returns a new set of denormalized ids; changing the set does not touch the cache.
     */
    @JvmStatic
    fun getIds(): MutableSet<String> {
        this.ensureLoaded()
        val result = HashSet<String>()
        val iterator = this.getCache().keys.iterator()
        while (iterator.hasNext()) {
            val id = IdUtils.denormalizeId(iterator.next())
            result.add(id)
        }
        return result
    }

    /**
     * Removes every listener from each cached location's changeEvent, not only the cache's own. It
     * also detaches parents before emptying the map.
     */
    fun clearAll() {
        val iterator = this.getCache().iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val value = entry.value
            value.changeEvent.removeAll()
            value.setParent(null)
        }
        this.getCache().clear()
    }

    @JvmStatic
    fun find(locationId: String?): LocationInfo? {
        this.ensureLoaded()
        if (locationId == null) {
            return null
        }
        return this.getCache()[IdUtils.normalizeId(locationId)]
    }

    @JvmStatic
    fun getOrThrow(locationId: String): LocationInfo {
        return find(locationId) ?: error("Required value was null.")
    }

    @JvmStatic
    fun findById(locationId: String?): LocationInfo? = find(locationId)

    @JvmStatic
    fun findInfo(locationId: String?): LocationInfo? = find(locationId)

    @JvmStatic
    fun get(locationId: String?): LocationInfo? = find(locationId)

    @JvmStatic
    fun getLocationInfo(locationId: String?): LocationInfo = getOrThrow(checkNotNull(locationId))

    fun getAll(): MutableMap<String, LocationInfo> = getCache()

    fun locations(): MutableMap<String, LocationInfo> = getCache()

    fun getCached(locationId: String?): LocationInfo? = find(locationId)

    fun getLocations(): Collection<LocationInfo> = getCache().values

    fun put(location: LocationInfo) = add2(location)

    fun add(location: LocationInfo) = add2(location)

    fun clear() = clearAll()

    fun flush() = flushDeltas()

    fun finishLoad() = flushDeltas()

    fun isPending(): Boolean = this.pending

    fun isLoading(): Boolean = this.pending

    fun setLoading(loading: Boolean) = setPending(loading)

    /**
     * Stores the location under its id with a leading "gn:" removed. A district is accepted only
     * when its city is already cached; otherwise crash keys are set and it throws before storing.
     * The listener is removed before being added, so a repeated add leaves one subscription, and a
     * replaced entry loses its subscription.
     */
    fun add2(location: LocationInfo) {
        ensureLoaded()
        val server = location.getServer()
        var key = location.getId()
        if (key.indexOf("gn:") == 0) {
            key = key.substring("gn:".length)
        }
        if (server.isDistrict()) {
            val cityId = IdUtils.denormalizeIdOrNull(server.getCityId())
            if (find(cityId) == null) {
                CrashReporter.setStringKey("locationId", location.getId())
                CrashReporter.setStringKey("cityId", cityId)
                error("cityInfo missing")
            }
        }
        val previous = (this.getCache() as MutableMap<String, LocationInfo>).put(key, location)
        previous?.changeEvent?.removeListener(this.deltaListener)
        location.changeEvent.removeListener(this.deltaListener)
        location.changeEvent.addListener(this.deltaListener)
        this.savedEvent.dispatch(location)
    }

    /**
     * The listener is removed even when the location is not cached; removedEvent fires only when
     * an entry was actually removed.
     */
    fun remove2(location: LocationInfo) {
        this.ensureLoaded()
        val key = checkNotNull(location.getId())
        val id = IdUtils.normalizeId(key)
        location.changeEvent.removeListener(this.deltaListener)
        val success = this.getCache().remove(id) != null
        log("LocationInfoCache", "remove ${location.getId()} success $success")
        if (!success) {
            return
        }
        this.removedEvent.dispatch(location)
    }

    fun setPending(pending: Boolean) {
        this.pending = pending
    }

    /**
     * The queue is replaced before dispatch, so deltas queued by listeners wait for the next
     * flush; a batch is sent even when it is empty.
     */
    @JvmStatic
    fun flushDeltas() {
        this.ensureLoaded()
        val infoDeltas = InfoDeltas(this.pendingDeltas)
        this.pendingDeltas = mutableListOf()
        this.changeEvent.dispatch(DeltaEvent("change", infoDeltas))
    }

    override fun toString(): String {
        this.ensureLoaded()
        var body = ""
        val iterator = this.getCache().iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val id = IdUtils.denormalizeId(entry.key)
            body += "\n    ${id}, ${entry.value.getName()}\n    ${PathUtils.format(entry.value.toString())}\n\n\n    ".trimIndent()
        }
        return body
    }

    class InfoDeltas(val infoDeltas: List<LocationInfoDelta>) {
        override fun toString(): String {
            var result = "LocationInfoCache\n"
            val iterator = this.infoDeltas.iterator()
            while (iterator.hasNext()) {
                result += "${iterator.next()}\n"
            }
            return result
        }
    }
}
